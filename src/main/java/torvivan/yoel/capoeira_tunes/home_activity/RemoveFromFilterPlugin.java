/*
 * A context-menu plugin that removes one filter, fixed at construction, from every checked song
 * and then stores the songs' filters. It returns a message string id for the caller to show:
 * singular or plural on success, a failure message if the write throws, and -1 for items it does
 * not own.
 */
package torvivan.yoel.capoeira_tunes.home_activity;

import java.util.List;

import torvivan.yoel.capoeira_tunes.ListContextMenu;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;

/**
 * Plugin used to remove selected items from a given filter.
 */
public class RemoveFromFilterPlugin implements ListContextMenu.Plugin {
	Filter mFilter;

	public RemoveFromFilterPlugin(Filter filter) {
		mFilter = filter;
	}

	@Override
	public int getMenuResourceId() {
		return R.menu.remove_from_filter_plugin;
	}

	@Override
	public int onActionItemClicked(int itemId, List<? extends Object> checkedSongs) {
		int resultId;
		if (itemId == R.id.action_remove_from_filter) {
			for (Object object : checkedSongs) {
				Song song = (Song) object;
				// Removed in memory first; the change stays even if the write below fails.
				song.getFilters().remove(mFilter);
			}
			// Starts as failure and is overwritten only after updateSongsFilters returns. More
			// than one song gives the plural message; one song, or none, gives the singular one.
			resultId = R.string.plugin_failure;
			try {
				LoaderNotifierDataProvider.getInstance().updateSongsFilters((List<Song>) checkedSongs);
				resultId = checkedSongs.size() > 1 ? R.string.remove_from_filter_plugin_success_plural
						: R.string.remove_from_filter_plugin_success;
			} catch (DataProvider.DataIOException e) {
				// resultId stays plugin_failure
			}
		} else {
			// -1 for item ids this plugin does not own.
			resultId = -1;
		}
		return resultId;
	}
}
