/*
 * Follows the settings path from the home screen. The settings menu item starts SettingsActivity,
 * whose two-row list starts SetReminderActivity and SupportActivity by position. Each started
 * activity is built from the recorded intent. The test then checks the support text and that Up
 * from support is handled, with settings named as its parent.
 */
package torvivan.yoel.capoeira_tunes.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;
import torvivan.yoel.capoeira_tunes.settings.reminder.SetReminderActivity;
import torvivan.yoel.capoeira_tunes.settings.support.SupportActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsOpensSetReminderAndSupportAndSupportShowsItsTextAndGoesUpToSettings()
            throws Exception {
        TestSupport.resetSingletons();
        AllSongsActivity home = TestSupport.launchApp();
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        // Started activities are only recorded, so each screen is built by hand from its intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.getListView();
        assertEquals(2, list.getAdapter().getCount());

        // Row 0 must open the reminder screen and row 1 support, so the order of the list is
        // checked too.
        list.performItemClick(null, 0, 0);
        assertEquals(SetReminderActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 1, 1);
        Intent support = shadowOf(settings).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());

        SupportActivity supportActivity = Robolectric.buildActivity(SupportActivity.class, support).setup().get();
        // The support text is the first child of the content view.
        TextView text = (TextView) ((ViewGroup) supportActivity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(supportActivity.getString(R.string.support_text), text.getText().toString());
        assertTrue(shadowOf(supportActivity).clickMenuItem(android.R.id.home));
        // The manifest parent of support is settings, not the home screen.
        assertEquals(SettingsActivity.class.getName(), NavUtils.getParentActivityName(supportActivity));
    }
}
