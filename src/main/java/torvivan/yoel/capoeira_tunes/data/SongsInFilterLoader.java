package torvivan.yoel.capoeira_tunes.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads songs either by filter or by search term. It registers with LoaderNotifierDataProvider
 * when constructed and unregisters in onReset.
 */
public class SongsInFilterLoader extends AsyncTaskLoader<List<Song>> {
	boolean mAlreadyDelivered = false;
	private Filter mFilter;
	private String mSearchTerm;

	/**
	 * Load the songs of the given filter from the data provider.
	 * 
	 * @param context
	 * @param filter
	 *            , if not null load songs from that filter
	 */
	public SongsInFilterLoader(Context context, Filter filter) {
		this(context, filter, null);
	}

	/**
	 * Load the songs matching the given search term from the data provider.
	 * 
	 * @param context
	 * @param searchTerm
	 *            , if not null load songs that contain mSearchTerm
	 */
	public SongsInFilterLoader(Context context, String searchTerm) {
		this(context, null, searchTerm);
	}

	private SongsInFilterLoader(Context context, Filter filter, String searchTerm) {
		super(context);
		mFilter = filter;
		mSearchTerm = searchTerm;
		LoaderNotifierDataProvider.getInstance().addSongsLoader(this);
	}

	@Override
	public List<Song> loadInBackground() {
		List<Song> data;
		// A filter takes precedence over a search term. If both are null, loading fails with
		// IllegalStateException.
		if (mFilter != null) {
			data = LoaderNotifierDataProvider.getInstance().getSongsByFilter(mFilter);
		} else if (mSearchTerm != null) {
			data = LoaderNotifierDataProvider.getInstance().searchSongs(mSearchTerm);
		} else {
			throw new IllegalStateException();
		}
		// Returns a new list, so the receiver never holds the list object that the provider
		// returned.
		return new ArrayList<Song>(data);
	}

	@Override
	protected void onStartLoading() {
		// Reloads only when content changed since the last start or when no result has been
		// delivered yet.
		if (takeContentChanged() || !mAlreadyDelivered) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		LoaderNotifierDataProvider.getInstance().removeSongsLoader(this);
	}

	@Override
	public void deliverResult(List<Song> data) {
		// Results arriving after a reset or stop are dropped and do not mark the loader as
		// delivered.
		if (isReset() || !isStarted()) {
			return;
		}
		super.deliverResult(data);
		mAlreadyDelivered = true;
	}
}
