/*
 * Robolectric test of the home screen. It checks the category list in the action bar, then the
 * filter tabs and song rows of a chosen category. It also checks that a new launch with reset
 * singletons comes back to the same category and tab. tabs reads the page titles from the pager's
 * adapter, and rows renders each list row and joins its two text views with " | ".
 */
package torvivan.yoel.capoeira_tunes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

@RunWith(RobolectricTestRunner.class)
public class AllSongsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a freshly created provider and cleared statics, so earlier tests
        // leave no state behind.
        TestSupport.resetSingletons();
    }

    private static List<String> tabs(AllSongsActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    private static List<String> rows(AllSongsActivity home) {
        ListAdapter songs = TestSupport.shownSongs(home);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < songs.getCount(); i++) {
            // Passing null for the recycled view and the parent makes the adapter build a new row
            // each time.
            View row = songs.getView(i, null, null);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void homeListsCategoriesFilterTabsAndSongsAndRemembersTheWatchedFilter() throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        assertEquals(Arrays.asList("All", "Song type", "Toque", "Manage categories"),
                TestSupport.shownCategories(home));
        // A first launch selects index 0, "All".
        assertEquals(0, home.getActionBar().getSelectedNavigationIndex());

        // Index 2 is "Toque". Its songs load off the main thread, so the test waits instead of
        // checking at once.
        home.getActionBar().setSelectedNavigationItem(2);
        TestSupport.waitFor(() -> TestSupport.shownSongs(home) != null
                && tabs(home).equals(Arrays.asList("Angola", "Benguela", "São Bento Grande"))
                && TestSupport.shownSongs(home).getCount() == 2);
        assertEquals(Arrays.asList("Água do Rio Corre | Corre, corre, água do rio",
                "Ladainha do Mestre Velho | Iê"), rows(home));

        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Tab 1 is "Benguela", which holds one song in the sample data.
        TestSupport.waitFor(() -> TestSupport.shownSongs(home).getCount() == 1);
        assertEquals(Arrays.asList("Maré Cheia na Praia | Ê maré, ê maré"), rows(home));

        // A later launch comes back to the last watched category and filter
        home.finish();
        // Clearing the statics means the restored category and tab cannot come from them, only
        // from what was stored.
        TestSupport.resetSingletons();
        AllSongsActivity again = TestSupport.launchApp();
        assertEquals(2, again.getActionBar().getSelectedNavigationIndex());
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(Arrays.asList("Maré Cheia na Praia | Ê maré, ê maré"), rows(again));
    }
}
