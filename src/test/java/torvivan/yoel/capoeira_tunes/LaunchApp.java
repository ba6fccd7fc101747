/*
 * Manual test that launches the app from reset singletons and prints three lists from the home
 * screen. It prints the action-bar categories, the filter tabs of the selected category, and the
 * rows of the shown tab. The selected category and tab are marked with an asterisk. It asserts
 * nothing, so it passes whenever the launch and the lookups run without throwing.
 */
package torvivan.yoel.capoeira_tunes;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

/**
 * Starts the app as Android does (see TestSupport.launchApp) and prints what the home screen
 * shows. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestSupport.resetSingletons();
        AllSongsActivity home = TestSupport.launchApp();
        ActionBar actionBar = home.getActionBar();
        System.out.println("Categories:");
        List<String> categories = TestSupport.shownCategories(home);
        for (int i = 0; i < categories.size(); i++) {
            // The four-character prefix, "  * " or four spaces, keeps the names aligned.
            System.out.println((i == actionBar.getSelectedNavigationIndex() ? "  * " : "    ")
                    + categories.get(i));
        }
        ViewPager tabs = (ViewPager) home.findViewById(R.id.pager);
        System.out.println("Filter tabs:");
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            System.out.println((i == tabs.getCurrentItem() ? "  * " : "    ")
                    + tabs.getAdapter().getPageTitle(i));
        }
        System.out.println("Songs:");
        ListAdapter songs = TestSupport.shownSongs(home);
        for (int i = 0; i < songs.getCount(); i++) {
            // Each row is rendered fresh and shown as its first text, " -- ", then its second
            // text.
            View row = songs.getView(i, null, null);
            System.out.println("    " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " -- " + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
    }
}
