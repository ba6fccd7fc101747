/*
 * A context-menu plugin that adds the checked songs to categories the user picks in a dialog.
 * Clicking the add action builds the dialog with the checked items. While the dialog is open, each
 * tick or untick updates a shared set of chosen filters. On OK, every chosen filter is added to
 * every checked song, the provider stores the songs' filters, and a toast reports the result. The
 * chosen filters and checked items are static, so they are shared by every instance of the dialog
 * fragment.
 */
package torvivan.yoel.capoeira_tunes.home_activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.ExpandableCategoriesListView;
import torvivan.yoel.capoeira_tunes.ListContextMenu;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.data.DataProvider;
import torvivan.yoel.capoeira_tunes.data.Filter;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;

public class AddToFilterPlugin implements ListContextMenu.Plugin {
	private Fragment mFragment;

	public AddToFilterPlugin(Fragment fragment) {
		mFragment = fragment;
	}

	@Override
	public int getMenuResourceId() {
		return R.menu.add_to_filter_plugin;
	}

	@SuppressLint("ValidFragment")
	/**
	 * pop up a dialog where the user chooses which categories to add the
	 * checkedSongs to.
	 */
	public static class FiltersChooserDialogFragment extends DialogFragment {
		/**
		 * Reset to an empty set only when the dialog is created with no saved state, so ticks made
		 * before a recreation are kept.
		 */
		private static Set<Filter> mChosenFilters;
		private static List<? extends Object> mCheckedItems;

		// SE: because device orientation changes would call a new constructor
		// but not save used extras, we have to use static variables.
		public FiltersChooserDialogFragment() {
		}

		public FiltersChooserDialogFragment(List<? extends Object> checkedSongs) {
			mCheckedItems = checkedSongs;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (savedInstanceState == null) {
				// A fresh dialog starts with nothing ticked.
				mChosenFilters = new HashSet<Filter>();
			} // else keep static fields
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.choose_categories_to_add_songs_to);
			ExpandableCategoriesListView expandableCategoriesListView = new ExpandableCategoriesListView(getActivity());
			// Passes in the current selection, which may be non-empty after a recreation, so the
			// view can start from it.
			expandableCategoriesListView.setCheckedFilters(mChosenFilters);
			expandableCategoriesListView
					.setOnCheckedChangeListener(new ExpandableCategoriesListView.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(Filter f, boolean isChecked) {
							if (isChecked) {
								mChosenFilters.add(f);
							} else {
								mChosenFilters.remove(f);
							}
						}
					});
			builder.setView(expandableCategoriesListView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					onFiltersChosen();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}

		private void onFiltersChosen() {
			int msgId = R.string.add_to_filter_plugin_success;
			// Each checked item is cast to Song. If no filter was chosen, the songs are unchanged
			// but are still passed to the provider below.
			for (Object object : mCheckedItems) {
				Song song = (Song) object;
				for (Filter filter : mChosenFilters) {
					song.getFilters().add(filter);
				}
			}
			// The filters were already added to the songs in memory before this call. If the write
			// throws, only the toast message changes to the failure text.
			try {
				LoaderNotifierDataProvider.getInstance().updateSongsFilters((List<Song>) mCheckedItems);
			} catch (DataProvider.DataIOException e) {
				msgId = R.string.plugin_failure;
			}
			Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public int onActionItemClicked(int itemId, List<? extends Object> checkedItems) {
		int resultId;
		if (itemId == R.id.action_add_to_category) {
			DialogFragment dialog = new FiltersChooserDialogFragment(checkedItems);
			dialog.show(mFragment.getFragmentManager(), "askUserForFiltersDialogFragment");
			// This result id is returned because the toast is shown later, from onFiltersChosen,
			// once the user presses OK.
			resultId = R.string.plugin_success_no_toast;
		} else {
			// Returns -1 for item ids this plugin does not own.
			resultId = -1;
		}
		return resultId;
	}
}
