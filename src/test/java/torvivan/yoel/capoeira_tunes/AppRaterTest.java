/*
 * Robolectric tests of the rate prompt, driven by real home-screen launches and by direct calls to
 * AppRater.appLaunched. prompt idles the main looper, keeps the last shown AlertDialog whose title
 * is the rate title, and then clears the record of shown dialogs. Each call to prompt therefore
 * sees only the dialogs shown since the previous call. answer clicks a button and idles again, so
 * the listener's preference write has run before the next check.
 */
package torvivan.yoel.capoeira_tunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private AllSongsActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // The first run counts twice: the launcher that hands over to the welcome slides, then home
        home = TestSupport.launchApp();
    }

    /** The rate prompt shown since the last call, if any. */
    private AlertDialog prompt() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = null;
        // If several rate dialogs were shown, the loop keeps the last one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && home.getString(R.string.rate_title).equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                prompt = (AlertDialog) dialog;
            }
        }
        ShadowDialog.reset();
        return prompt;
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeLaunchesBelowTheThresholdShowNothingAndRateNowOpensTheStoreAndEndsTheAsking() {
        // After setUp the count is 2, still below the threshold.
        assertNull(prompt());
        Robolectric.buildActivity(AllSongsActivity.class).setup();
        Robolectric.buildActivity(AllSongsActivity.class).setup();
        assertNull(prompt());
        // The earlier two builds bring the count to 3 and 4, so this fifth launch reaches the
        // threshold.
        AllSongsActivity fifth = Robolectric.buildActivity(AllSongsActivity.class).setup().get();
        AlertDialog dialog = prompt();
        assertNotNull(dialog);

        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(fifth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=torvivan.yoel.capoeira_tunes", store.getDataString());
        // Rate now set the stop flag, so all six calls return early and none of them prompts.
        for (int i = 0; i < 6; i++) {
            AppRater.appLaunched(fifth);
        }
        assertNull(prompt());
    }

    @Test
    public void laterAsksAgainAfterAsManyLaunchesAndNeverStopsAsking() {
        // Added to the two launches from setUp, these three calls make five, so the third of them
        // shows the prompt.
        for (int i = 0; i < 3; i++) {
            AppRater.appLaunched(home);
        }
        answer(prompt(), DialogInterface.BUTTON_NEUTRAL);
        // Later reset the count to 0, so four calls reach only 4.
        for (int i = 0; i < 4; i++) {
            AppRater.appLaunched(home);
        }
        assertNull(prompt());
        // This call brings the count back to 5, so the prompt appears again.
        AppRater.appLaunched(home);
        AlertDialog again = prompt();
        assertNotNull(again);
        answer(again, DialogInterface.BUTTON_NEGATIVE);
        for (int i = 0; i < 6; i++) {
            AppRater.appLaunched(home);
        }
        assertNull(prompt());
    }
}
