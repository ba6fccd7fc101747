/*
 * Remembers the last watched category and filter by name in the default shared preferences, and
 * resolves those names back to objects. Lookups compare names, so an item that no longer matches
 * falls back to the first entry. setLastWatchedFilter writes both names together, commits them and
 * then asks BackupAgent to back up.
 */
package torvivan.yoel.capoeira_tunes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

import java.util.List;

import torvivan.yoel.capoeira_tunes.data.BackupAgent;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.Filter;

public abstract class WatchedFilter {
    private static final String KEY_LAST_WATCHED_CATEGORY_NAME = "last_watched_category_name";
    private static final String KEY_LAST_WATCHED_FILTER_NAME = "last_watched_filter_name";
    
    /**
     * A missing preference gives null, which no name equals, so the first item is returned. The
     * adapter must hold at least one item.
     */
    public static Category getLastWatchedCategory(ArrayAdapter<Category> categoriesAdapter) {
        String categoryName = PreferenceManager.getDefaultSharedPreferences(
                categoriesAdapter.getContext()).getString(KEY_LAST_WATCHED_CATEGORY_NAME, null);
        for (int i = 0; i < categoriesAdapter.getCount(); i++) {
            Category item = categoriesAdapter.getItem(i);
            if (item.getName().equals(categoryName)) {
                return item;
            }
        }
        
        return categoriesAdapter.getItem(0);
    }
    
    public static Filter getLastWatchedFilter(Context context, Category category) {
        List<Filter> categoryFilters = category.getFilters();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String categoryName = preferences.getString(KEY_LAST_WATCHED_CATEGORY_NAME, null);
        
        // The stored filter name is used only when this category is the stored one. If that
        // category has no stored filter name, the result is null rather than the first filter.
        if (category.getName().equals(categoryName)) {
            String filterName = preferences.getString(KEY_LAST_WATCHED_FILTER_NAME, null);
            if (filterName == null) {
                return null;
            }
            
            for (Filter filter : categoryFilters) {
                if (filter.getName().equals(filterName)) {
                    return filter;
                }
            }
        }
        
        // Fallback for another category or an unmatched name: the first filter, or null if the
        // category has none.
        return categoryFilters.isEmpty() ? null : categoryFilters.get(0);
    }
    
    public static void setLastWatchedFilter(Context context, Filter filter) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.putString(KEY_LAST_WATCHED_CATEGORY_NAME, filter.getCategory().getName());
        editor.putString(KEY_LAST_WATCHED_FILTER_NAME, filter.getName());
        // commit writes synchronously, so both names are stored before the backup is requested.
        editor.commit();
        
        BackupAgent.backup(context);
    }
}
