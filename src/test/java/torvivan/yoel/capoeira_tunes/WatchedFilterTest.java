/*
 * Checks how WatchedFilter chooses the last watched category and filter from the default shared
 * preferences, and what it returns when nothing stored matches. The single test starts from reset
 * singletons. It then stores a filter choice, renames that filter, and finally overwrites the
 * stored category name, checking the fallback after each step.
 */
package torvivan.yoel.capoeira_tunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.Filter;

@RunWith(RobolectricTestRunner.class)
public class WatchedFilterTest {

    @Test
    public void fallsBackToTheFirstCategoryAndFilterWhenTheStoredOnesAreGone() throws Exception {
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        Category angola = new Category("Angola");
        angola.addFilter(new Filter("Slow"));
        angola.addFilter(new Filter("Fast"));
        Category empty = new Category("Empty");
        ArrayAdapter<Category> categories = new ArrayAdapter<>(context, 0, Arrays.asList(angola, empty));

        // With nothing stored yet, the first category in the adapter is returned, and for that
        // category its first filter.
        assertSame(angola, WatchedFilter.getLastWatchedCategory(categories));
        assertSame(angola.getFilters().get(0), WatchedFilter.getLastWatchedFilter(context, angola));
        // A category without filters has nothing to fall back to, so the lookup gives null instead
        // of throwing.
        assertNull(WatchedFilter.getLastWatchedFilter(context, empty));

        WatchedFilter.setLastWatchedFilter(context, angola.getFilters().get(1));
        assertSame(angola.getFilters().get(1), WatchedFilter.getLastWatchedFilter(context, angola));
        // After the rename, the stored choice matches none of the category's filters, so the
        // lookup falls back to the first filter, Slow.
        angola.getFilters().get(1).setName("Renamed");
        assertSame(angola.getFilters().get(0), WatchedFilter.getLastWatchedFilter(context, angola));

        // Writes the raw preference key directly with a category name that is not in the adapter;
        // commit is synchronous, so the value is in place before the next lookup.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("last_watched_category_name", "Deleted").commit();
        assertSame(angola, WatchedFilter.getLastWatchedCategory(categories));
        assertEquals("Slow", WatchedFilter.getLastWatchedFilter(context, angola).getName());
    }
}
