package torvivan.yoel.capoeira_tunes.data;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.DialogUtils;
import torvivan.yoel.capoeira_tunes.data.DataProvider.DataIOException;

/**
 * Wrapping class of {@code DbDataProvider} that, in addition to the regular functions of {@code DbDataProvider}, keeps track of
 * {@code Loader}s searching or listening for changes and notifies them on relevant changes in the data.
 */
public class LoaderNotifierDataProvider
{
	private static LoaderNotifierDataProvider INSTANCE = null;
	
	/**
	 * Retrieves the single instance of {@code LoaderNotifierDataProvider}, creating it on first use.
	 * 
	 * @return The instance of {@code LoaderNotifierDataProvider}
	 */
	public static LoaderNotifierDataProvider getInstance()
	{
		if (INSTANCE == null) {
			INSTANCE = new LoaderNotifierDataProvider();
		}
		return INSTANCE;
	}
	
	private DbDataProvider mDb = null;
	
	private Set<Loader<List<Category>>> mCategoriesLoaders = new HashSet<Loader<List<Category>>>();
	private Set<Loader<List<Song>>> mSongsLoaders = new HashSet<Loader<List<Song>>>();

	private List<Song> mCachedAllSongs = null;
	private List<Category> mCachedAllCategories = null;
	/**
	 * Keyed by Filter equality (name and category, not id). The lists here are the same objects
	 * returned by getSongsByFilter and are changed in place by later cache updates.
	 */
	private Map<Filter, List<Song>> mCachedSongsByFilter = new HashMap<Filter, List<Song>>();
	
	/**
	 * While false, add/update/delete still change the caches, but loaders are not told. populate
	 * uses this to send one notification per kind at the end instead of one per item.
	 */
	private boolean mShouldNotify = true;
	
	private LoaderNotifierDataProvider()
	{		
	}
	
	public boolean isInitialized()
	{
		return mDb != null;
	}
	
	/**
	 * Must be called before any other data function in {@code LoaderNotifierDataProvider} is called. May be called only once.
	 * 
	 * @param db - The database instance.
	 */
	public void setDb(DbDataProvider db)
	{
		if (isInitialized()) {
			throw new IllegalStateException("setDb should be called only once");
		}
		
		mDb = db;
	}
	
	/**
	 * Register a {@code Loader<List<Category>>} that uses {@code getAllCategories} or {@code getCategory} to search for data or listen for
	 * changes.
	 * 
	 * @param categoriesLoader - The loader
	 */
	public void addCategoriesLoader(Loader<List<Category>> categoriesLoader)
	{
		mCategoriesLoaders.add(categoriesLoader);
	}
	
	/**
	 * Unregister a {@code Loader<List<Category>>} that uses {@code getAllCategories} or {@code getCategory} to search for data or listen for
	 * changes.
	 * 
	 * @param categoriesLoader - The loader
	 */
	public void removeCategoriesLoader(Loader<List<Category>> categoriesLoader)
	{
		mCategoriesLoaders.remove(categoriesLoader);
	}
	
	/**
	 * Register a {@code Loader<List<Song>>} that uses {@code getSong}, {@code getSongsByFilter} or {@code searchSongs} to search for data or listen for
	 * changes.
	 * 
	 * @param songsLoader - The loader
	 */
	public void addSongsLoader(Loader<List<Song>> songsLoader)
	{
		mSongsLoaders.add(songsLoader);
	}
	
	/**
	 * Unregister a {@code Loader<List<Song>>} that uses {@code getSong}, {@code getSongsByFilter} or {@code searchSongs} to search for data or listen for
	 * changes.
	 * 
	 * @param songsLoader - The loader
	 */
	public void removeSongsLoader(Loader<List<Song>> songsLoader)
	{
		mSongsLoaders.remove(songsLoader);
	}
	
	/**
	 * Fill the data according to the xml resources. Categories and songs whose names already exist are skipped, so it's safe to
	 * call at any time.
	 * 
	 * @param activity - The {@link FragmentActivity} of the caller, used for starting the task and reading the resources.
	 * @param categoriesXmlResourceId - The resource id of the xml file with the filters and categories. Pass 0 if no need to load categories
	 * @param songsXmlResourceId - The resource id of the xml file with the songs data. Pass 0 if no need to load songs
	 * 
	 * @return The {@link DialogUtils.Executer} running the task.
	 */
	public DialogUtils.Executer populate(final FragmentActivity activity, final int categoriesXmlResourceId, final int songsXmlResourceId)
	{
		DialogUtils.Executer executer = DialogUtils.Executer.newInstance(activity);
		
		executer.execute(new DialogUtils.Executer.Task() {
			public void execute() {
				// Each add below would otherwise notify every registered loader.
				mShouldNotify = false;
				
				if (categoriesXmlResourceId != 0) {
					// Duplicates are matched by name only. This is the cached list that add
					// inserts into, so an entry added earlier in this loop also blocks a later
					// duplicate from the same XML.
					List<Category> allCategories = getAllCategories();
					// loadCategories always includes the system "All" category. On repeat runs it
					// is skipped here because a category with that name already exists.
					for (Category category : loadCategories(activity, categoriesXmlResourceId)) {
						boolean found = false;
						for (Category curr : allCategories) {
							if (curr.getName().equals(category.getName())) {
								found = true;
								break;
							}
						}
						if (!found) {
							add(category);
						}
					}
				}
				
				// Categories are handled first because loadSongs resolves each song's filters
				// through getAllCategories.
				if (songsXmlResourceId != 0) {
					// getAllSongs fills the cache, so each add below also appends to this same
					// list.
					List<Song> allSongs = getAllSongs();
					for (Song song : loadSongs(activity, songsXmlResourceId)) {
						boolean found = false;
						for (Song curr : allSongs) {
							if (curr.getName().equals(song.getName())) {
								found = true;
								break;
							}
						}
						if (!found) {
							add(song);
						}
					}
				}
				
				mShouldNotify = true;
				notifyCategoriesChanged();
				notifySongsChanged();
			}
		});
		
		return executer;
	}
	
	private List<Category> loadCategories(Context context, int xmlResourceId) throws DataIOException
	{
		List<Category> res = new ArrayList<Category>();
		
		// Add the system "All" category
		Category allCategory = new Category("All");
		// Its empty name and default-filter role mean loadSongs gives this filter to every song
		// that names no other "All" filter.
		Filter allFilter = new Filter(-1, "");
		allFilter.setCategory(allCategory);
		allCategory.addFilter(allFilter);
		allCategory.setDefaultFilter(allFilter);
		allCategory.setIsSystemCategory(true);
		
		res.add(allCategory);
		
		XmlResourceParser xml = context.getResources().getXml(xmlResourceId);
		try {
			Category category = null;
			try {
				for (int eventType = xml.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = xml.next()) {
					String tagName = xml.getName();
					
					if (eventType == XmlResourceParser.START_TAG) {
						if (tagName.equals("category")) {
							String categoryName = xml.getAttributeValue(null, "name");
							category = new Category(categoryName);
						} else if (tagName.equals("filter")) {
							String filterName = xml.getAttributeValue(null, "name");
							Filter filter = new Filter(filterName);
							// A filter tag must be nested in a category tag. Otherwise category is
							// null here and the resulting exception is rethrown as DataIOException
							// below.
							filter.setCategory(category);
							category.addFilter(filter);
							if ("true".equals(xml.getAttributeValue(null, "default"))) {
								category.setDefaultFilter(filter);
							}
						} else if (tagName.equals("categories")) {
							// do nothing
						} else {
							throw new DataIOException("Unsupported xml tag " + tagName);
						}
					} else if (eventType == XmlResourceParser.END_TAG) {
						if (tagName.equals("category")) {
							// A category is only kept once its end tag is reached.
							res.add(category);
							category = null;
						}
					}
				}
			} catch (Exception e) {
				// Any parse failure, unknown tag or missing parent is reported as DataIOException.
				// A DataIOException thrown inside is wrapped again.
				throw new DataIOException(e);
			}
		} finally {
			// The parser is closed on both success and failure.
			xml.close();
		}
		
		return res;
	}
	
	/**
	 * Load a resource of songs. Uses {@code getAllCategories} to find the matching filters to add to loaded songs. Must be called after
	 * categories were loaded. If no filter was found with the requested category and name, causes a {@code DataIOException} to be thrown.
	 * 
	 * @param context - Used to read the resource
	 * @param xmlResourceId - The resource id of the xml file with the songs data
	 * @return The loaded songs
	 * @throws DataIOException 
	 */
	public List<Song> loadSongs(Context context, int xmlResourceId) throws DataIOException
	{
		List<Song> res;
		XmlResourceParser xml = context.getResources().getXml(xmlResourceId);
		try {
			res = new ArrayList<Song>();
			
			String songName = null;
			String songLyrics = null;
			String songTranslation = null;
			String songYoutube = null;
			Set<Filter> songFilters = new HashSet<Filter>();
			for (int eventType = xml.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = xml.next()) {
				String tagName = xml.getName();
				
				if (eventType == XmlResourceParser.START_TAG) {
					if (tagName.equals("song")) {
						songName = xml.getAttributeValue(null, "name");
					} else if (tagName.equals("filter")) {
						
						String categoryName = xml.getAttributeValue(null, "category");
						String filterName = xml.getAttributeValue(null, "name");
						Filter songFilter = null;
						// Lookup stops at the first category with a matching name, whether or not
						// it has the filter. An unmatched pair fails the whole load.
						for(Category category : getAllCategories()) {
							if (category.getName().equals(categoryName)) {
								for (Filter filter : category.getFilters()) {
									if (filter.getName().equals(filterName)) {
										songFilter = filter;
										break;
									}
								}
								break;
							}
						}
						if (songFilter == null) {
							throw new DataIOException("Failed to find filter " + categoryName + "::" + filterName + " for " + songName);
						}
						// The set compares by name and category, so a filter listed twice for one
						// song is kept once.
						songFilters.add(songFilter);
					} else if (tagName.equals("lyrics")) {
						// The text must be the very next event. An empty lyrics element yields
						// END_TAG and fails the load.
						if (xml.next() != XmlResourceParser.TEXT) {
							throw new DataIOException("failed to read lyrics for " + songName);
						} else {
							songLyrics = "";
							// Each line is trimmed and every line gets a trailing newline, e.g. "
							// a\n b " becomes "a\nb\n".
							String[] lines = xml.getText().split("\n");
							for (String line : lines) {
								songLyrics += line.trim() + "\n";
							}
						}
					} else if (tagName.equals("translation")) {
						if (xml.next() != XmlResourceParser.TEXT) {
							throw new DataIOException("failed to read translation for " + songName);
						} else {
							songTranslation = "";
							String[] lines = xml.getText().split("\n");
							for (String line : lines) {
								songTranslation += line.trim() + "\n";
							}
						}
					} else if (tagName.equals("youtube")) {
						songYoutube = xml.getAttributeValue(null, "url");
					} else if (tagName.equals("translation") ||
							tagName.equals("source") ||
							tagName.equals("songs")) {
						// do nothing
					} else {
						throw new DataIOException("Unsupported xml tag " + tagName + " for " + songName);
					}
				}
				else if (eventType == XmlResourceParser.END_TAG) {
					if (tagName.equals("song")) {
						
						// Add default filters of unchosen categories
						for(Category category : getAllCategories()) {
							if (category.getDefaultFilter() != null) {
								boolean found = false;
								for (Filter songFilter : songFilters) {
									if (songFilter.getCategory().equals(category)) {
										found = true;
										break;
									}
								}
								if (!found) {
									songFilters.add(category.getDefaultFilter());
								}
							}
						}
						
						Song song = new Song(songName, songLyrics, songTranslation, songYoutube);
						// setFilters copies the set, so clearing songFilters below does not empty
						// the song's filters.
						song.setFilters(songFilters);
						res.add(song);
						
						// Per-song state is reset so a song that lacks lyrics or translation does
						// not inherit the previous song's. Song turns null into "".
						songName = null;
						songLyrics = null;
						songTranslation = null;
						songYoutube = null;
						songFilters.clear();
					}
				}
			}
		} catch (Exception e) {
			throw new DataIOException(e);
		} finally {
			xml.close();
		}
		
		return res;
	}
	
	/**
	 * @see DbDataProvider.add(Song)
	 */
	public void add(Song song) throws DataIOException
	{
		mDb.add(song);
		// The cache is changed only after the database write, so a failed add leaves the cache as
		// it was.
		updateSongsCache(Arrays.asList(song), UpdateCacheMethod.ADD);
	}
	
	public List<Song> getSongsByFilter(Filter filter) throws DataIOException
	{
		// Cached lists are returned as-is and kept sorted and up to date by updateSongsCache.
		List<Song> res = mCachedSongsByFilter.get(filter);
		
		if (res == null) {
			res = new ArrayList<Song>();
			for (Song song : getAllSongs()) {
				for (Filter songFilter : song.getFilters()) {
					if (songFilter.equals(filter)) {
						res.add(song);
						break;
					}
				}
			}
			// Sorted by Song.compareTo, which orders by normalized name.
			Collections.sort(res);		
			
			mCachedSongsByFilter.put(filter, res);
		}
		
		return res;
	}
	
	/**
	 * @see DbDataProvider.searchSongs(String)
	 */
	public List<Song> searchSongs(String text) throws DataIOException
	{
		List<Song> res = mDb.searchSongs(text);
		// Search results are sorted in place and never cached.
		Collections.sort(res);
		
		return res;
	}
	
	/**
	 * @see DbDataProvider.delete(List of Songs)
	 */
	public void delete(List<Song> songs) throws DataIOException
	{
		// Unlike add and update, the cache is changed before the database call here.
		updateSongsCache(songs, UpdateCacheMethod.DELETE);
		mDb.delete(songs);
	}
	
	/**
	 * @see DbDataProvider.update(Song)
	 */
	public void update(Song song) throws DataIOException
	{
		mDb.update(song);
		updateSongsCache(Arrays.asList(song), UpdateCacheMethod.UPDATE);
	}
	
	/**
	 * @see DbDataProvider.updateSongsFilters(List of Songs)
	 */
	public void updateSongsFilters(List<Song> songs) throws DataIOException
	{
		mDb.updateSongsFilters(songs);
		updateSongsCache(songs, UpdateCacheMethod.UPDATE);
	}
	
	/**
	 * @see DbDataProvider.add(Category)
	 */
	public void add(Category category) throws DataIOException
	{
		mDb.add(category);
		updateCategoriesCache(category, UpdateCacheMethod.ADD);
	}
	
	/**
	 * @see DbDataProvider.getAllCategories()
	 */
	public List<Category> getAllCategories() throws DataIOException
	{
		if (mCachedAllCategories == null) {
			// Copied into a list this class owns, because updateCategoriesCache inserts into it.
			mCachedAllCategories = new ArrayList<Category>(mDb.getAllCategories());
			Collections.sort(mCachedAllCategories);
		}
		
		return mCachedAllCategories;
	}
	
	/**
	 * @see DbDataProvider.delete(Category)
	 */
	public void delete(Category category) throws DataIOException
	{
		mDb.delete(category);
		updateCategoriesCache(category, UpdateCacheMethod.DELETE);
	}
	
	/**
	 * @see DbDataProvider.update(Category, boolean)
	 */
	public void update(Category category, boolean prevDefaultFilterExists) throws DataIOException
	{
		// The category and its filters were renamed in place, so each song's filters go into a
		// fresh set, hashed by their new names.
		for (Song song : getAllSongs()) {
			song.setFilters(song.getFilters());
		}
		mDb.update(category, prevDefaultFilterExists);
		updateCategoriesCache(category, UpdateCacheMethod.UPDATE);
	}
	
	/**
	 * @see DbDataProvider.close()
	 */
	public void close()
	{
		mDb.close();
	}
	
	private void notifyCategoriesChanged()
	{
		if (mShouldNotify) {
			for (Loader<List<Category>> categoriesLoader : mCategoriesLoaders) {
				categoriesLoader.onContentChanged();
			}
		}
	}
	
	private void notifySongsChanged()
	{
		if (mShouldNotify) {
			for (Loader<List<Song>> songsLoader : mSongsLoaders) {
				songsLoader.onContentChanged();
			}
		}
	}
	
	private void updateSongsCache(List<Song> songs, UpdateCacheMethod updateMethod) throws DataIOException
	{
		// Lists touched by ADD or UPDATE are collected and sorted once at the end rather than
		// after each insert. Each list is kept once by identity, since equal lists (all songs and
		// the "All" filter's) both need sorting.
		Set<List<Song>> songsListsToSort = Collections.newSetFromMap(new IdentityHashMap<List<Song>, Boolean>());
		for (Song song : songs) {
			// For an update, the song is first removed from every cached filter list whose filter
			// it no longer has.
			if (updateMethod == UpdateCacheMethod.UPDATE) {
				Set<Filter> songFilters = song.getFilters();
				for (Filter filter : mCachedSongsByFilter.keySet()) {
					if (!songFilters.contains(filter)) {
						mCachedSongsByFilter.get(filter).remove(song);
					}
				}
			}
			
			// Only caches that already exist are touched. Uncached filter lists are built fresh
			// from getAllSongs when first requested.
			List<List<Song>> songsListsToUpdate = new ArrayList<List<Song>>();
			if (mCachedAllSongs != null) {
				songsListsToUpdate.add(mCachedAllSongs);
			}
			for (Filter filter : song.getFilters()) {
				List<Song> songsByFilter = mCachedSongsByFilter.get(filter);
				if (songsByFilter != null) {
					songsListsToUpdate.add(songsByFilter);
				}
			}
			for (List<Song> songsFound : songsListsToUpdate) {
				if (updateMethod == UpdateCacheMethod.ADD) {
					songsFound.add(song);
					songsListsToSort.add(songsFound);
				} else if (updateMethod == UpdateCacheMethod.DELETE) {
					songsFound.remove(song);
				} else if (updateMethod == UpdateCacheMethod.UPDATE) {
					boolean found = false;
					for (Song songFound : songsFound) {
						// Presence is checked by id, not equals, because an edited song's name or
						// text may differ from the cached copy.
						if (songFound.getId() == song.getId()) {
							found = true;
							break;
						}
					}
					if (!found) {
						songsFound.add(song);
					}
					songsListsToSort.add(songsFound);
				}
			}
		}
		
		// Removing an element keeps a list sorted, so DELETE needs no sort.
		if (updateMethod == UpdateCacheMethod.ADD || updateMethod == UpdateCacheMethod.UPDATE) {
			for (List<Song> listToSort : songsListsToSort) {
				Collections.sort(listToSort);
			}
		}
		
		notifySongsChanged();
	}
	
	private void updateCategoriesCache(Category category, UpdateCacheMethod updateMethod)
	{
		switch (updateMethod)
		{
		case ADD:
			if (mCachedAllCategories != null) {
				// binarySearch needs the cache to be sorted. getAllCategories sorts it and
				// insertion keeps the order. A negative pos means the category is absent and -pos
				// - 1 is its slot, e.g. pos -3 inserts at index 2. An equal category is never
				// added twice.
				int pos = Collections.binarySearch(mCachedAllCategories, category);
				if (pos < 0) {
					mCachedAllCategories.add(-pos - 1, category);
				}
			}
			break;
		case DELETE:
			if (mCachedAllCategories != null) {
				mCachedAllCategories.remove(category);
			}
		// No break above: a deleted category also drops its cached filter lists, just as an update
		// does.
		case UPDATE:
			// The category was changed in place, and a new name may move it in the sorted cache.
			if (mCachedAllCategories != null) {
				Collections.sort(mCachedAllCategories);
			}
			// Removing through the iterator avoids ConcurrentModificationException. Every cached
			// key must have a category, since getCategory() is dereferenced here. Dropped lists
			// are rebuilt on the next getSongsByFilter.
			for (Iterator<Filter> itF = mCachedSongsByFilter.keySet().iterator(); itF.hasNext();) {
				Filter filter = itF.next();
				if (filter.getCategory().equals(category)) {
					itF.remove();
				}
			}
			// Song lists depend on category filters, so song loaders are told too.
			notifySongsChanged();
			break;
		}
		notifyCategoriesChanged();
	}
	
	public List<Song> getAllSongs() throws DataIOException
	{
		if (mCachedAllSongs == null) {
			// The database list itself becomes the cache. It is sorted in place and later changed
			// directly by updateSongsCache.
			mCachedAllSongs = mDb.getAllSongs();
			Collections.sort(mCachedAllSongs);
		}
		
		return mCachedAllSongs;
	}
	
	public Category getCategory(long categoryId) throws DataIOException
	{
		return mDb.getCategory(categoryId);
	}
	
	public Song getSong(long songId) throws DataIOException
	{
		return mDb.getSong(songId);
	}
	
	public Filter getFilter(long filterId) throws DataIOException
	{
		return mDb.getFilter(filterId);
	}
	
	public enum UpdateCacheMethod
	{
		ADD, DELETE, UPDATE,
	}
}
