/*
 * The home screen. An action-bar drop-down lists the categories from CategoriesLoader, and picking
 * one swaps a SongsInCategoryFragment into the songs container. A last, synthetic entry opens
 * category management instead. onCreate handles the first-run welcome and an open-song intent. It
 * also runs one-time data updates, selected by static flags, and waits for each to finish. The
 * options menu holds search, add song, tutorial and settings.
 */
package torvivan.yoel.capoeira_tunes.home_activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import torvivan.yoel.capoeira_tunes.AppRater;
import torvivan.yoel.capoeira_tunes.DialogUtils;
import torvivan.yoel.capoeira_tunes.ManageCategoriesActivity;
import torvivan.yoel.capoeira_tunes.R;
import torvivan.yoel.capoeira_tunes.SingleLoaderManager;
import torvivan.yoel.capoeira_tunes.WatchedFilter;
import torvivan.yoel.capoeira_tunes.WelcomeActivity;
import torvivan.yoel.capoeira_tunes.add_song_activity.AddSongActivity;
import torvivan.yoel.capoeira_tunes.data.CategoriesLoader;
import torvivan.yoel.capoeira_tunes.data.Category;
import torvivan.yoel.capoeira_tunes.data.DbDataProvider;
import torvivan.yoel.capoeira_tunes.data.LoaderNotifierDataProvider;
import torvivan.yoel.capoeira_tunes.data.Song;
import torvivan.yoel.capoeira_tunes.settings.SettingsActivity;
import torvivan.yoel.capoeira_tunes.settings.reminder.ReminderService;
import torvivan.yoel.capoeira_tunes.song_details_activity.SongDetailsActivity;

public class AllSongsActivity extends FragmentActivity implements ActionBar.OnNavigationListener,
		LoaderManager.LoaderCallbacks<List<Category>> {
	/**
	 * The intent's data URI must carry an "id" query parameter with a numeric song id. onCreate
	 * turns it into a SongDetailsActivity launch.
	 */
	public static final String ACTION_OPEN_SONG = "torvivan.yoel.capoeira_tunes.OPEN_SONG";

	/**
	 * Defaults to true, so a missing key counts as the first launch.
	 */
	private static final String KEY_IS_FIRST_TIME_USING_APP = "first_time_usage";
	protected static final int PURCHASE_PRO_REQUEST_CODE = 1;
	private MenuItem mSearchMenuItem;
	private CategoriesAdapter mActionBarAdapter;
	private SharedPreferences mPreferences;
	private SingleLoaderManager mSingleLoaderManager;
	/**
	 * onCreate reads these three flags and clears each one after its work is done. A later
	 * onCreate in the same process then skips that work.
	 */
	public static boolean updateSongsTranslation = false;
	public static boolean updateSongsYoutubeLink = false;
	public static boolean addProSongs = false;

	/**
	 * Returns the singleton provider and attaches a database provider only if it is not yet
	 * initialized. onCreate passes the application context.
	 */
	public static LoaderNotifierDataProvider getInitializedDataProvider(Context context) {
		LoaderNotifierDataProvider dataProvider = LoaderNotifierDataProvider.getInstance();
		if (!dataProvider.isInitialized()) {
			dataProvider.setDb(DbDataProvider.newInstance(context));
		}
		return dataProvider;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean firstTimeUsage = mPreferences.getBoolean(KEY_IS_FIRST_TIME_USING_APP, true);
		// On first launch this shows the welcome screen and stores false synchronously with
		// commit. It then calls finish, which ends the activity once onCreate returns.
		if (firstTimeUsage) {
			startActivity(new Intent(this, WelcomeActivity.class));
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(KEY_IS_FIRST_TIME_USING_APP, false);
			editor.commit();
			finish();
		}

		mActionBarAdapter = null;
		final LoaderNotifierDataProvider dataProvider = getInitializedDataProvider(getApplicationContext());
		// After the details screen is started, the intent's action is cleared. A recreated
		// activity, which sees the same intent, then does not open the song again. A non-numeric
		// id makes Long.parseLong throw NumberFormatException.
		if (ACTION_OPEN_SONG.equals(getIntent().getAction())) {
			String songId = getIntent().getData().getQueryParameter("id");
			if (songId == null) {
				throw new IllegalArgumentException("received an illegal intent");
			}
			Intent intent = new Intent(AllSongsActivity.this, SongDetailsActivity.class);
			intent.putExtra(SongDetailsActivity.ARG_SONG_ID, Long.parseLong(songId));
			startActivity(intent);
			getIntent().setAction(null);
		} 
		setContentView(R.layout.activity_all_songs);
		mSingleLoaderManager = new SingleLoaderManager(this);
		// Works together with saveLoader in onSaveInstanceState, which stores the loader state
		// into the bundle this reads.
		mSingleLoaderManager.initLoader(savedInstanceState, this);
		dataProvider.getAllCategories();
		// Fill in missing translations and youtube links of stored songs from
		// the bundled xml songs, matching songs by name, and wait until done.
		DialogUtils.Executer executer = DialogUtils.Executer.newInstance(this);
		executer.execute(new DialogUtils.Executer.Task() {

			@Override
			public void execute() {
				// The songs from the bundled XML are loaded only when at least one update flag is
				// set.
				if (updateSongsTranslation || updateSongsYoutubeLink) {
					List<Song> songs = dataProvider.loadSongs(AllSongsActivity.this, R.xml.songs_records);
					for (Song songFromXml : songs) {
						// For each XML song, the first stored song with the same name is taken and
						// the inner loop then stops. For example, if XML song "A" has a
						// translation and the stored "A" has none, the translation is copied. A
						// stored translation that is non-empty is never overwritten. The matched
						// song is written back even when neither field changed.
						for (Song songFromLoader : dataProvider.getAllSongs()) {
							if (songFromLoader.getName().equals(songFromXml.getName())) {
								if (updateSongsTranslation && !TextUtils.isEmpty(songFromXml.getRawTranslation())
										&& TextUtils.isEmpty(songFromLoader.getRawTranslation())) {
									songFromLoader.setRawTranslation(songFromXml.getRawTranslation());
								}
								// A YoutubeLink built from empty text has a null link, and
								// TextUtils.isEmpty treats null as empty. So such songs count as
								// having no link.
								if (updateSongsYoutubeLink && !TextUtils.isEmpty(songFromXml.getYoutubeLink().getLink())
										&& TextUtils.isEmpty(songFromLoader.getYoutubeLink().getLink())) {
									songFromLoader.setYoutubeLink(songFromXml.getYoutubeLink().getLink());
								}
								dataProvider.update(songFromLoader);
								break;
							}
						}
					}
					// Both flags are cleared only inside this block, after every XML song has been
					// matched.
					updateSongsTranslation = false;
					updateSongsYoutubeLink = false;
				}
			}
		});
		executer.waitUntilFinished(R.string.populating_data_title, R.string.populating_data_message, null);
		// Add the songs that used to be pro-only and wait until done.
		if (addProSongs) {
			dataProvider.populate(this, 0, R.xml.used_to_be_pro_songs_records)
					.waitUntilFinished(R.string.populating_data_title, R.string.populating_data_message, null);
			addProSongs = false;
		}

		ReminderService.cancelNotification(this);
		if (savedInstanceState == null) {
			// we do not rate app if app was recreated
			AppRater.appLaunched(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the loader state so that onCreate can pass it back to
		// SingleLoaderManager.initLoader.
		mSingleLoaderManager.saveLoader(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.all_songs, menu);
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		mSearchMenuItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// The search text field is found by its framework resource name,
		// "android:id/search_src_text", and its text and hint are recolored for the action bar.
		TextView searchTextView = (TextView) searchView.findViewById(searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null));
		searchTextView.setTextColor(Color.WHITE);
		searchTextView.setHintTextColor(Color.LTGRAY);

		// SE: collapse the search view when it loses focus
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					mSearchMenuItem.collapseActionView();
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Collapsing happens before false is returned, so the search view closes while the
				// search itself still starts.
				mSearchMenuItem.collapseActionView();
				// SE: implicitly launch SearchActivity
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves text changes to the SearchView's default handling.
				return false;
			}

		});
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.actionbar_logo);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true for the three known items. Any other id is passed to super, and its
		// answer is returned.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_add_song:
			Intent intent = new Intent(this, AddSongActivity.class);
			startActivity(intent);
			break;
		case R.id.action_tutorial:
			startActivity(new Intent(this, WelcomeActivity.class));
			break;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Sets up list navigation in the action bar with the given categories.
	 */
	private void setupActionBar(List<Category> categories) {
		final ActionBar actionBar = getActionBar();
		// Switches to drop-down navigation, and this activity receives selection callbacks.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		mActionBarAdapter = new CategoriesAdapter(this, categories);
		actionBar.setListNavigationCallbacks(mActionBarAdapter, this);
		// SE: this makes sure that the listener associated with the adapter is
		// notified
		Category lastWatchedCategory = WatchedFilter.getLastWatchedCategory(mActionBarAdapter);
		// Selecting a position makes onNavigationItemSelected run for the last watched category,
		// so its songs load when the bar is first set up.
		getActionBar().setSelectedNavigationItem(mActionBarAdapter.getPosition(lastWatchedCategory));
	}

	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		Category category = mActionBarAdapter.getItem(position);
		Category lastWatchedCategory = WatchedFilter.getLastWatchedCategory(mActionBarAdapter);

		// The manage entry is recognized by its display name. After the management screen starts,
		// the drop-down goes back to the last watched category instead of staying on the manage
		// entry.
		if (category.getName().equals(getString(R.string.manage_categories))) {
			Intent intent = new Intent(this, ManageCategoriesActivity.class);
			startActivity(intent);
			getActionBar().setSelectedNavigationItem(mActionBarAdapter.getPosition(lastWatchedCategory));
		} else {
			// If the user picks the category already shown and the container holds a fragment,
			// nothing is replaced. On the first selection the container is empty, so the fragment
			// is created.
			if (category.equals(lastWatchedCategory)) {
				FrameLayout songsContainer = (FrameLayout) findViewById(R.id.songs_in_category);
				if (0 != songsContainer.getChildCount()) {
					return true;
				}
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.songs_in_category, SongsInCategoryFragment.newInstance(category));
			ft.commit();
		}
		return true;
	}

	@Override
	public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
		return new CategoriesLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<Category>> loader, List<Category> data) {
		// Each new category list rebuilds the adapter and reselects the last watched category.
		setupActionBar(data);
	}

	/**
	 * Nothing is released here, because the adapter holds its own copy of the category list.
	 */
	@Override
	public void onLoaderReset(Loader<List<Category>> loader) {
	}

	/**
	 * Shows the loaded categories and appends a synthetic "manage categories" entry at the end.
	 */
	private static class CategoriesAdapter extends ArrayAdapter<Category> {
		private ActionBar mActionBar;

		public CategoriesAdapter(Activity activity, List<Category> categories) {
			super(activity, R.layout.navigation_dropdown_item);
			mActionBar = activity.getActionBar();
			// SE: don't change data structure held by data provider
			List<Category> categoriesAndManageEntry = new ArrayList<Category>(categories);
			String manageCategories = activity.getString(R.string.manage_categories);
			categoriesAndManageEntry.add(new Category(manageCategories));
			addAll(categoriesAndManageEntry);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View res = super.getView(position, convertView, parent);
			// SE: the view is reused so we reset its background
			res.setBackgroundResource(0);
			return res;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View res = super.getDropDownView(position, convertView, parent);
			// SE: disable the currently selected item so it can't be re-selected
			res.setEnabled(position != mActionBar.getSelectedNavigationIndex());
			return res;
		}
	}
}
