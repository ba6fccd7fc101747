/*
 * Stores songs, categories and their filters in an SQLite database and turns rows back into
 * objects on reads, consulting the Song, Category and Filter lookup caches before the database.
 * Songs live in a full-text table whose searchable column holds a lowercase, accent-stripped copy
 * of name, lyrics and translation, so searchSongs can match terms typed without accents.
 * Categories own filters, and a join table links songs to filters; that table is written through
 * updateSongsFilters, which replaces a song's join rows wholesale. Each database step runs under
 * the shared dbLock monitor, which Java lets a thread re-enter, so locked methods freely call each
 * other, and each public write asks BackupAgent for a backup after its own locked block.
 */
package torvivan.yoel.capoeira_tunes.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

/**
 * A data provider that stores/reads data from an SQLite.
 */
public class DbDataProvider implements DataProvider {

    /**
     * Single shared provider, replaced whenever newInstance is called with a Context that is not
     * equal to the one it was built with.
     */
    private static DbDataProvider INSTANCE;
    /**
     * Set together with INSTANCE, so it is non-null whenever INSTANCE is, and the equals call in
     * newInstance is never made on null.
     */
    private static Context INSTANCE_CONTEXT;

    /**
     * The same Context gets the cached provider back. A different one replaces both statics and
     * builds a new helper, while earlier callers keep the instance they already hold.
     */
    public static DbDataProvider newInstance(Context context) {
        if (INSTANCE == null || !INSTANCE_CONTEXT.equals(context)) {
            INSTANCE_CONTEXT = context;
            INSTANCE = new DbDataProvider(context);
        }
        return INSTANCE;
    }

    /**
     * File name given to every SongsDbHelper, so all provider instances open this same file.
     */
    public static final String DATABASE_NAME = "CapoeiraSongs.db";

    /**
     * Passed to BackupAgent.backup after writes.
     */
    private Context mContext;
    /**
     * SQLiteOpenHelper opens the file on first use; each method asks it for a readable or writable
     * database rather than keeping one.
     */
    private SongsDbHelper mDbHelper;

    /**
     * Monitor for every database step here and in SongsDbHelper.onCreate. It is static, so an old
     * singleton and its replacement still exclude each other.
     */
    public static final Object[] dbLock = new Object[0];


    private DbDataProvider(Context context) {
        mContext = context;
        mDbHelper = new SongsDbHelper(context);
    }

    /**
     * Text for the searchable column: name, lyrics and translation joined by newlines, lowercased
     * with Locale.US, split by NFD so accents become separate marks, then stripped of every
     * non-ASCII char. For example "Ação" becomes "acao". searchSongs applies the same steps to the
     * term, so both sides compare in this form.
     */
    private String getSearchableText(Song song) {
        String songText = song.getName() + "\n" + song.getRawLyrics() + '\n' + song.getRawTranslation();
        return Normalizer.normalize(songText.toLowerCase(Locale.US), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * An id of -1 marks a song with no row yet; any other id is rejected. The insert returns the
     * new full-text rowid, which becomes the song's id before its links are written, because the
     * join rows store that id.
     */
    @Override
    public void add(Song song) throws DataProvider.DataIOException {
        if (song.getId() != -1) {
            throw new DataProvider.DataIOException("song already in db");
        }

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(SongEntryContract.COLUMN_NAME_NAME, song.getName());
            values.put(SongEntryContract.COLUMN_NAME_LYRICS, song.getRawLyrics());
            values.put(SongEntryContract.COLUMN_NAME_TRANSLATION, song.getRawTranslation());
            values.put(SongEntryContract.COLUMN_NAME_YOUTUBE, song.getYoutubeLink().getLink());
            values.put(SongEntryContract.COLUMN_NAME_SEARCHABLE, getSearchableText(song));

            long songId = db.insert(SongEntryContract.TABLE_NAME, null, values);
            if (songId == -1) {
                throw new DataProvider.DataIOException("failed to write to db (add song failed)");
            }
            song.setId(songId);
            // Writes one join row per filter the song already holds; a song with no filters gets
            // none.
            updateSongsFilters(Arrays.asList(song));
        }
        BackupAgent.backup(mContext);
    }

    /**
     * Categories and filters point at each other, so the category row goes in first with no
     * default filter, its id is set so each filter's add can store it, and only then is the
     * default filter reference written, when that filter has its id.
     */
    @Override
    public void add(Category category) throws DataProvider.DataIOException {
        if (category.getId() != -1) {
            throw new DataProvider.DataIOException("category already in db");
        }

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(CategoryEntryContract.COLUMN_NAME_NAME, category.getName());
            values.put(CategoryEntryContract.COLUMN_NAME_IS_SYSTEM_CATEGORY, category.isSystemCategory());

            long categoryId = db.insert(CategoryEntryContract.TABLE_NAME, null, values);

            if (categoryId == -1) {
                throw new DataProvider.DataIOException("failed to write to db (add category failed)");
            }
            category.setId(categoryId);

            // Each filter's own category must already carry an id here, since add(Filter) reads it
            // through filter.getCategory() and throws on -1.
            for (Filter filter : category.getFilters()) {
                add(filter);
            }

            values = new ContentValues();
            // A null default filter stores SQL NULL, which getCategory reads back as no default.
            values.put(CategoryEntryContract.COLUMN_NAME_DEFAULT_FILTER_REF, category.getDefaultFilter() != null ? category.getDefaultFilter().getId() : null);
            String selection = CategoryEntryContract._ID + " = ?";
            String[] selectionArgs = {String.valueOf(categoryId)};

            int affectedRows = db.update(CategoryEntryContract.TABLE_NAME, values, selection, selectionArgs);
            // Exactly one row must match the id just inserted; any other count counts as a failed
            // write.
            if (affectedRows != 1) {
                throw new DataProvider.DataIOException("failed to write to db (add category's default filter)");
            }

            // Gives the default filter to every stored song that has no filter of this category
            // yet.
            enforceDefaultFilter(category);
        }
        BackupAgent.backup(mContext);
    }

    /**
     * All ids are checked before anything is written, so one unsaved song in the list leaves the
     * database untouched.
     */
    @Override
    public void delete(List<Song> songs) throws DataProvider.DataIOException {
        for (Song song : songs) {
            if (song.getId() == -1) {
                throw new DataProvider.DataIOException("song isn't in db");
            }
        }

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // Define 'where' part of query.
            String selection = SongEntryContract.ROWID + " IN " + getSongsIdsRep(songs);

            int deletedRows = db.delete(SongEntryContract.TABLE_NAME, selection, null);
            // The count must equal the list size, so a list naming the same song twice deletes one
            // row and still throws.
            if (deletedRows != songs.size()) {
                throw new DataProvider.DataIOException("failed to write to db (delete songs failed)");
            }
            // Each song leaves the cache and its filters are cleared, so the updateSongsFilters
            // call below deletes its join rows and inserts none in their place.
            for (Song song : songs) {
                Song.remove(Song.class, song);
                song.setFilters(new HashSet<Filter>());
            }
            updateSongsFilters(songs);
        }

        BackupAgent.backup(mContext);
    }

    /**
     * Formats ids as an SQL list for IN clauses: Arrays.toString gives "[3, 7, 12]" and swapping
     * the brackets yields "(3, 7, 12)". The values are numbers, so no quoting is needed.
     */
    private String getSongsIdsRep(List<Song> songs) {
        long[] songIds = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            songIds[i] = songs.get(i).getId();
        }
        return Arrays.toString(songIds).replace('[', '(').replace(']', ')');
    }

    /**
     * The category's filters are deleted first, each taking its song links with it, before the
     * category row itself goes and the category leaves the cache.
     */
    @Override
    public void delete(Category category) throws DataProvider.DataIOException {
        if (category.getId() == -1) {
            throw new DataProvider.DataIOException("category isn't in db");
        }

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            for (Filter filter : category.getFilters()) {
                delete(filter);
            }

            // Define 'where' part of query.
            String selection = CategoryEntryContract._ID + " = ?";
            // Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(category.getId())};
            // Issue SQL statement.
            int deletedRows = db.delete(CategoryEntryContract.TABLE_NAME, selection, selectionArgs);
            if (deletedRows != 1) {
                throw new DataProvider.DataIOException("failed to write to db (delete category failed)");
            }

            Category.remove(Category.class, category);
        }
        BackupAgent.backup(mContext);
    }

    /**
     * A null term makes searchSongs skip the MATCH clause and return every song.
     */
    @Override
    public List<Song> getAllSongs() throws DataProvider.DataIOException {
        return searchSongs(null);
    }

    /**
     * Returns the songs whose searchable text matches the term, each built through getSong so
     * cached objects are reused.
     */
    @Override
    public List<Song> searchSongs(String searchTerm) throws DataProvider.DataIOException {
        synchronized (dbLock) {
            // Gets the repository in read mode
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // define a cursor for selecting all song items from db
            String query = "SELECT " + SongEntryContract.ROWID + " FROM " + SongEntryContract.TABLE_NAME;
            String[] selectionArgs = null;

            if (searchTerm != null) {
                // Same steps as getSearchableText, so a term typed as "capoeirá" searches for
                // "capoeira".
                searchTerm = Normalizer.normalize(searchTerm.toLowerCase(Locale.US), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                // A single word becomes a quoted prefix query, so capo becomes "capo*" with the
                // quotes and also matches capoeira. A term with spaces goes to MATCH as full-text
                // query text with no wildcard added.
                if (searchTerm.indexOf(" ") < 0) { // only a single word
                    searchTerm = '"' + searchTerm + "*\"";
                }
                query += " WHERE " + SongEntryContract.COLUMN_NAME_SEARCHABLE + " MATCH ?";
                // The term is bound as a parameter rather than spliced into the SQL text.
                selectionArgs = new String[]{searchTerm};
            }

            Cursor c = db.rawQuery(query, selectionArgs);

            List<Song> res = new ArrayList<>();
            // On an empty result, isAfterLast is true at once and the list stays empty. A search
            // that SQLite can't parse, such as one with a stray double quote, fails here and finds
            // no song; other failures are passed on.
            try {
                c.moveToFirst();
            } catch (SQLiteException e) {
                c.close();
                if (searchTerm == null) {
                    throw e;
                }
                return res;
            }
            while (!c.isAfterLast()) {
                long songId = c.getLong(c.getColumnIndex(SongEntryContract.ROWID));
                res.add(getSong(songId));
                c.moveToNext();
            }
            c.close();
            return res;
        }
    }

    @Override
    public Song getSong(long songId) throws DataProvider.DataIOException {
        // The shared Song cache is checked first. The database is read only on a miss. Both happen
        // under the shared lock, which callers such as searchSongs already hold, so every thread
        // takes the locks in the same order.
        synchronized (dbLock) {
            Song res = (Song) Song.get(Song.class, songId);
            if (res == null) {
                // Gets the repository in read mode
                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                // define a cursor for selecting the song with this id
                String query = "SELECT * FROM " + SongEntryContract.TABLE_NAME + " WHERE " + SongEntryContract.ROWID + " = " + String.valueOf(songId);
                Cursor c = db.rawQuery(query, null);

                // Only the first row is read; rowid is unique, so at most one exists.
                c.moveToFirst();

                if (c.isAfterLast()) {
                    c.close();
                    throw new DataProvider.DataIOException("song isn't in db");
                }

                String name = c.getString(c.getColumnIndex(SongEntryContract.COLUMN_NAME_NAME));
                String lyrics = c.getString(c.getColumnIndex(SongEntryContract.COLUMN_NAME_LYRICS));
                String translation = c.getString(c.getColumnIndex(SongEntryContract.COLUMN_NAME_TRANSLATION));
                String youtube = c.getString(c.getColumnIndex(SongEntryContract.COLUMN_NAME_YOUTUBE));
                // Filters are loaded before the Song is built; each goes through getFilter and so
                // through the Filter cache.
                Set<Filter> filters = getFiltersBySong(songId);

                // A stored youtube value that the Song constructor rejects with
                // IllegalArgumentException is swapped for an empty link, and the row is then
                // rewritten through update.
                boolean shouldUpdateHack = false;
                try {
                    res = new Song(songId, name, lyrics, translation, youtube);
                } catch (IllegalArgumentException e) {
                    res = new Song(songId, name, lyrics, translation, "");
                    shouldUpdateHack = true;
                }
                res.setFilters(filters);
                c.close();

                // Runs after the cursor is closed while dbLock is still held; update takes the
                // same monitor again, which re-entry permits. It also rewrites the song's join
                // rows with the filters just loaded.
                if (shouldUpdateHack) {
                    update(res);
                }
            }
            return res;
        }
    }

    /**
     * Lists every category id and builds each through getCategory, so cached categories are
     * reused.
     */
    @Override
    public List<Category> getAllCategories() throws DataProvider.DataIOException {
        synchronized (dbLock) {
            // Gets the repository in read mode
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // define a cursor for selecting all category items from db
            String query = "SELECT " + CategoryEntryContract._ID + " FROM " + CategoryEntryContract.TABLE_NAME;
            Cursor c = db.rawQuery(query, null);

            List<Category> res = new ArrayList<>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long categoryId = c.getInt(c.getColumnIndex(CategoryEntryContract._ID));
                res.add(getCategory(categoryId));
                c.moveToNext();
            }
            c.close();
            return res;
        }
    }

    @Override
    public Category getCategory(long categoryId) throws DataProvider.DataIOException {
        // The shared lock is taken before the cache check, as in getSong.
        synchronized (dbLock) {
            Category res = (Category) Category.get(Category.class, categoryId);
            if (res == null) {
                // Gets the repository in read mode
                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                // define a cursor for selecting the category wit this id
                String query = "SELECT * FROM " + CategoryEntryContract.TABLE_NAME + " WHERE " + CategoryEntryContract._ID + " = " + String.valueOf(categoryId);
                Cursor c = db.rawQuery(query, null);

                c.moveToFirst();
                if (c.isAfterLast()) {
                    c.close();
                    throw new DataProvider.DataIOException("category isn't in db");
                }

                String categoryName = c.getString(c.getColumnIndex(CategoryEntryContract.COLUMN_NAME_NAME));
                // The boolean column holds an integer; any nonzero value reads as true.
                boolean isSystemCategory = c.getInt(c.getColumnIndex(CategoryEntryContract.COLUMN_NAME_IS_SYSTEM_CATEGORY)) != 0;
                int defaultFilterColumnIndex = c.getColumnIndex(CategoryEntryContract.COLUMN_NAME_DEFAULT_FILTER_REF);
                // NULL means no default filter and maps to -1, the marker used elsewhere for an id
                // with no row.
                long defaultFilterId = c.isNull(defaultFilterColumnIndex) ? -1 : c.getInt(defaultFilterColumnIndex);

                res = new Category(categoryId, categoryName);
                // Filters are found by their category_ref column and each is built through
                // getFilter.
                for (Filter filter : getFiltersByCategory(categoryId)) {
                    res.addFilter(filter);
                }
                res.setIsSystemCategory(isSystemCategory);
                if (defaultFilterId != -1) {
                    res.setDefaultFilter(getFilter(defaultFilterId));
                }
                c.close();
            }
            return res;
        }
    }

    @Override
    public Filter getFilter(long filterId) throws DataProvider.DataIOException {
        // The shared lock is taken before the cache check, as in getSong.
        synchronized (dbLock) {
            Filter res = (Filter) Filter.get(Filter.class, filterId);
            if (res == null) {
                // Gets the repository in read mode
                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                // define a cursor for selecting the filter wit this id
                String query = "SELECT * FROM " + FilterEntryContract.TABLE_NAME + " WHERE " + FilterEntryContract._ID + " = " + String.valueOf(filterId);
                Cursor c = db.rawQuery(query, null);

                c.moveToFirst();
                if (c.isAfterLast()) {
                    c.close();
                    throw new DataProvider.DataIOException("filter isn't in db");
                }

                String name = c.getString(c.getColumnIndex(FilterEntryContract.COLUMN_NAME_NAME));
                long categoryId = c.getLong(c.getColumnIndex(FilterEntryContract.COLUMN_NAME_CATEGORY_REF));
                res = new Filter(filterId, name);
                // The category is resolved through getCategory, which in turn loads all filters of
                // that category through getFilter.
                res.setCategory(getCategory(categoryId));

                c.close();
            }
            return res;
        }
    }

    /**
     * Joins the link table to the filters table on filter id and keeps the rows of this song; each
     * id then becomes a Filter through getFilter. A song with no links gives an empty set.
     */
    private Set<Filter> getFiltersBySong(long songId) throws DataProvider.DataIOException {
        synchronized (dbLock) {
            // Gets the repository in read mode
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // define a cursor for selecting the filters wit this song id
            String query = "SELECT " + FilterEntryContract.TABLE_NAME + '.' + FilterEntryContract._ID;
            query += " FROM " + FilterEntryContract.TABLE_NAME + " INNER JOIN " + SongToFilterEntryContract.TABLE_NAME;
            query += " ON " + FilterEntryContract.TABLE_NAME + '.' + FilterEntryContract._ID + " = " + SongToFilterEntryContract.TABLE_NAME + '.' + SongToFilterEntryContract.COLUMN_NAME_FILTER_REF;
            query += " WHERE " + SongToFilterEntryContract.TABLE_NAME + '.' + SongToFilterEntryContract.COLUMN_NAME_SONG_REF + " = " + String.valueOf(songId);

            Cursor c = db.rawQuery(query, null);
            Set<Filter> res = new HashSet<>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long filterId = c.getLong(c.getColumnIndex(FilterEntryContract._ID));
                res.add(getFilter(filterId));
                c.moveToNext();
            }
            c.close();
            return res;
        }
    }

    /**
     * Ids of the filters whose category_ref equals categoryId, in cursor order, each built through
     * getFilter. update(Category) treats this as the stored state to compare against.
     */
    private List<Filter> getFiltersByCategory(long categoryId) throws DataProvider.DataIOException {
        synchronized (dbLock) {
            // Gets the repository in read mode
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // define a cursor for selecting the filters wit this category id
            String query = "SELECT " + FilterEntryContract.TABLE_NAME + '.' + FilterEntryContract._ID;
            query += " FROM " + FilterEntryContract.TABLE_NAME;
            query += " WHERE " + FilterEntryContract.COLUMN_NAME_CATEGORY_REF + " = " + String.valueOf(categoryId);

            Cursor c = db.rawQuery(query, null);
            List<Filter> res = new ArrayList<>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long filterId = c.getLong(c.getColumnIndex(FilterEntryContract._ID));
                res.add(getFilter(filterId));
                c.moveToNext();
            }
            c.close();
            return res;
        }
    }

    /**
     * Does nothing; the helper is not closed here.
     */
    @Override
    public void close() {
    }

    /**
     * Rewrites the song's join rows first, under their own lock, then its row, including a fresh
     * searchable text. If the row update fails, the join rows have already been replaced.
     */
    @Override
    public void update(Song song) throws DataProvider.DataIOException {
        if (song.getId() == -1) {
            throw new DataProvider.DataIOException("song isn't in db");
        }
        updateSongsFilters(Arrays.asList(song));

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(SongEntryContract.COLUMN_NAME_NAME, song.getName());
            values.put(SongEntryContract.COLUMN_NAME_LYRICS, song.getRawLyrics());
            values.put(SongEntryContract.COLUMN_NAME_TRANSLATION, song.getRawTranslation());
            values.put(SongEntryContract.COLUMN_NAME_YOUTUBE, song.getYoutubeLink().getLink());
            values.put(SongEntryContract.COLUMN_NAME_SEARCHABLE, getSearchableText(song));

            // Define 'where' part of query.
            String selection = SongEntryContract.ROWID + " = ?";
            String[] selectionArgs = {String.valueOf(song.getId())};

            int affectedRows = db.update(SongEntryContract.TABLE_NAME, values, selection, selectionArgs);
            if (affectedRows != 1) {
                throw new DataProvider.DataIOException("failed to write to db (update song failed)");
            }
        }
        BackupAgent.backup(mContext);
    }

    /**
     * Matches the stored filters to category.getFilters() by id: stored ones missing from the list
     * are deleted, entries with id -1 are added and the rest updated. For example stored ids {4,
     * 5} and a list with 5 and a new filter delete 4, update 5 and insert the new one. These calls
     * run outside dbLock, each locking on its own.
     */
    @Override
    public void update(Category category, boolean enforceDefaultFilter) throws DataProvider.DataIOException {
        if (category.getId() == -1) {
            throw new DataProvider.DataIOException("category isn't in db");
        }

        List<Filter> before = getFiltersByCategory(category.getId());
        List<Filter> after = category.getFilters();

        for (Filter beforeFilter : before) {
            boolean found = false;
            for (Filter afterFilter : after) {
                if (afterFilter.getId() == beforeFilter.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                delete(beforeFilter);
            }
        }

        for (Filter afterFilter : after) {
            if (afterFilter.getId() == -1) {
                add(afterFilter);
            } else {
                update(afterFilter);
            }
        }

        // The category row is written after the filters, so a newly added default filter already
        // has its id.
        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(CategoryEntryContract.COLUMN_NAME_NAME, category.getName());
            values.put(CategoryEntryContract.COLUMN_NAME_IS_SYSTEM_CATEGORY, category.isSystemCategory());
            values.put(CategoryEntryContract.COLUMN_NAME_DEFAULT_FILTER_REF, category.getDefaultFilter() != null ? category.getDefaultFilter().getId() : null);

            // Define 'where' part of query.
            String selection = CategoryEntryContract._ID + " = ?";
            String[] selectionArgs = {String.valueOf(category.getId())};

            int affectedRows = db.update(CategoryEntryContract.TABLE_NAME, values, selection, selectionArgs);
            if (affectedRows != 1) {
                throw new DataProvider.DataIOException("failed to write to db (update category failed)");
            }

            // Only when asked are songs without any filter of this category given its default
            // filter.
            if (enforceDefaultFilter) {
                enforceDefaultFilter(category);
            }
        }
        BackupAgent.backup(mContext);
    }

    /**
     * Writes the filter's name and the id of the category it currently holds, so reassigning its
     * category is stored too.
     */
    private void update(Filter filter) throws DataProvider.DataIOException {
        if (filter.getId() == -1) {
            throw new DataProvider.DataIOException("filter isn't in db");
        }

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FilterEntryContract.COLUMN_NAME_NAME, filter.getName());
            values.put(FilterEntryContract.COLUMN_NAME_CATEGORY_REF, filter.getCategory().getId());

            // Define 'where' part of query.
            String selection = FilterEntryContract._ID + " = ?";
            String[] selectionArgs = {String.valueOf(filter.getId())};

            int affectedRows = db.update(FilterEntryContract.TABLE_NAME, values, selection, selectionArgs);
            if (affectedRows != 1) {
                throw new DataProvider.DataIOException("failed to write to db (update filter failed)");
            }
        }
        BackupAgent.backup(mContext);
    }

    /**
     * Replaces every join row of the given songs with rows for the filters each holds in memory:
     * their old rows are deleted first, then rebuilt by INSERT ... SELECT statements.
     */
    public void updateSongsFilters(List<Song> songs) throws DataProvider.DataIOException {
        synchronized (dbLock) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            String selection = SongToFilterEntryContract.COLUMN_NAME_SONG_REF + " IN " + getSongsIdsRep(songs);
            // No count is checked here, since a song may have had no links.
            db.delete(SongToFilterEntryContract.TABLE_NAME, selection, null);

            // A statement reads INSERT INTO 'song_to_filter_table' ('song_ref', 'filter_ref')
            // SELECT '3', '1' UNION SELECT '3', '2'. Every pair is followed by UNION SELECT, and
            // the last one is cut off before running. UNION also drops a pair repeated within one
            // statement.
            String UNION_SELECT = "UNION SELECT";
            while (songs.size() > 0) {
                String query = "INSERT INTO '" + SongToFilterEntryContract.TABLE_NAME;
                query += "' (";
                query += "'" + SongToFilterEntryContract.COLUMN_NAME_SONG_REF + "', ";
                query += "'" + SongToFilterEntryContract.COLUMN_NAME_FILTER_REF + "'";
                query += ") ";
                query += "SELECT ";
                int numOfFilters = 0;
                int i = 0;
                for (; i < songs.size(); i++) {
                    Song song = songs.get(i);
                    for (Filter filter : song.getFilters()) {
                        // Ids are written as quoted text; the INTEGER columns turn such numeric
                        // text back into integers.
                        query += "'" + song.getId() + "', ";
                        query += "'" + filter.getId() + "'";
                        query += " " + UNION_SELECT + " ";
                        numOfFilters++;
                    }
                    // A batch closes after the song whose filters push the count past 100, so one
                    // song's pairs never span two statements.
                    if (numOfFilters > 100) {
                        // this song is already in the batch, continue after it
                        i++;
                        break;
                    }
                }
                // A batch with no pairs, as when no song has filters, runs nothing; the cut needs
                // at least one UNION SELECT to find.
                if (numOfFilters > 0) {
                    query = query.substring(0, query.lastIndexOf(UNION_SELECT));
                    db.execSQL(query);
                }
                // Without a break, i equals the list size here, so the sublist is empty and the
                // loop ends; after a break it resumes at the next song.
                songs = songs.subList(i, songs.size());
            }
        }
        BackupAgent.backup(mContext);
    }

    /**
     * Deletes the filter's song links before its own row, reusing the same id argument for both
     * deletes.
     */
    private void delete(Filter filter) throws DataProvider.DataIOException {
        if (filter.getId() == -1) {
            throw new DataProvider.DataIOException("filter isn't in db");
        }

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // delete the filter from the song-to-filter connecting table
            String selection = SongToFilterEntryContract.COLUMN_NAME_FILTER_REF + " = ?";
            // Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(filter.getId())};
            // Issue SQL statement.
            db.delete(SongToFilterEntryContract.TABLE_NAME, selection, selectionArgs);

            // delete the filter from the filters table
            selection = FilterEntryContract._ID + " = ?";
            // Issue SQL statement.
            int deletedRows = db.delete(FilterEntryContract.TABLE_NAME, selection, selectionArgs);
            if (deletedRows != 1) {
                throw new DataProvider.DataIOException("failed to write to db (delete filter failed)");
            }

            Filter.remove(Filter.class, filter);

            // Also drops the filter from every song's in-memory set; songs loaded fresh here
            // already lack it, since their join rows are gone.
            for (Song song : getAllSongs()) {
                song.getFilters().remove(filter);
            }
        }
        BackupAgent.backup(mContext);
    }

    /**
     * The filter's category must already have a row, because its id is stored as category_ref;
     * add(Category) does this by inserting the category before its filters.
     */
    private void add(Filter filter) throws DataProvider.DataIOException {
        if (filter.getId() != -1) {
            throw new DataProvider.DataIOException("filter already in db");
        }

        synchronized (dbLock) {
            // Gets the data repository in write mode
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            long categoryId = filter.getCategory().getId();
            if (categoryId == -1) {
                throw new DataProvider.DataIOException("filter's category should be in DB before adding this filter");
            }

            ContentValues values = new ContentValues();
            values.put(FilterEntryContract.COLUMN_NAME_CATEGORY_REF, categoryId);
            values.put(FilterEntryContract.COLUMN_NAME_NAME, filter.getName());

            long filterId = db.insert(FilterEntryContract.TABLE_NAME, null, values);
            if (filterId == -1) {
                throw new DataProvider.DataIOException("failed to write to db (add filter failed)");
            }
            filter.setId(filterId);
        }
        BackupAgent.backup(mContext);
    }

    /**
     * Gives the default filter to each song holding no filter of this category, changing the
     * in-memory set, then writes join rows only for changed songs. For example, with filters A
     * (the default) and B, a song holding B is skipped and one holding neither gains A. A null
     * default does nothing.
     */
    private void enforceDefaultFilter(Category category) throws DataProvider.DataIOException {
        Filter defaultFilter = category.getDefaultFilter();
        if (defaultFilter == null) {
            return;
        }

        List<Song> songsToUpdate = new ArrayList<>();
        for (Song song : getAllSongs()) {
            boolean found = false;
            for (Filter filter : song.getFilters()) {
                if (filter.getCategory().equals(category)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                song.getFilters().add(defaultFilter);
                songsToUpdate.add(song);
            }
        }
        if (songsToUpdate.size() > 0) {
            updateSongsFilters(songsToUpdate);
        }
    }

    /////////// DB schema /////////

    private static final String SQL_CREATE_SONGS_TABLE =
            "CREATE VIRTUAL TABLE " + SongEntryContract.TABLE_NAME + " USING fts4 (" +
                    SongEntryContract.COLUMN_NAME_NAME + " TEXT UNIQUE NOT NULL, " +
                    SongEntryContract.COLUMN_NAME_LYRICS + " TEXT NOT NULL, " +
                    SongEntryContract.COLUMN_NAME_TRANSLATION + " TEXT, " +
                    SongEntryContract.COLUMN_NAME_SEARCHABLE + " TEXT NOT NULL, " +
                    SongEntryContract.COLUMN_NAME_YOUTUBE + " TEXT, " +
                    "matchinfo=fts3)";

    /**
     * Categories reference their default filter while filters reference their category, which is
     * why add(Category) inserts the category first and sets the default reference afterwards.
     */
    private static final String SQL_CREATE_CATEGORIES_TABLE =
            "CREATE TABLE " + CategoryEntryContract.TABLE_NAME + " (" +
                    CategoryEntryContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    CategoryEntryContract.COLUMN_NAME_NAME + " TEXT UNIQUE NOT NULL, " +
                    CategoryEntryContract.COLUMN_NAME_IS_SYSTEM_CATEGORY + " BOOLEAN NOT NULL, " +
                    CategoryEntryContract.COLUMN_NAME_DEFAULT_FILTER_REF + " INTEGER, " +
                    "FOREIGN KEY (" + CategoryEntryContract.COLUMN_NAME_DEFAULT_FILTER_REF + ") REFERENCES " + FilterEntryContract.TABLE_NAME + " (" + FilterEntryContract._ID + ")" +
                    ")";

    private static final String SQL_CREATE_FILTERS_TABLE =
            "CREATE TABLE " + FilterEntryContract.TABLE_NAME + " (" +
                    FilterEntryContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FilterEntryContract.COLUMN_NAME_NAME + " TEXT NOT NULL, " +
                    FilterEntryContract.COLUMN_NAME_CATEGORY_REF + " INTEGER, " +
                    "FOREIGN KEY (" + FilterEntryContract.COLUMN_NAME_CATEGORY_REF + ") REFERENCES " + CategoryEntryContract.TABLE_NAME + " (" + CategoryEntryContract._ID + ")" +
                    ")";

    /**
     * Links songs and filters many to many; song_ref holds a songs_table rowid, since the
     * full-text songs table has no _ID column.
     */
    private static final String SQL_CREATE_SONG_TO_FILTER_TABLE =
            "CREATE TABLE " + SongToFilterEntryContract.TABLE_NAME + " (" +
                    SongToFilterEntryContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SongToFilterEntryContract.COLUMN_NAME_SONG_REF + " INTEGER, " +
                    SongToFilterEntryContract.COLUMN_NAME_FILTER_REF + " INTEGER, " +
                    "FOREIGN KEY (" + SongToFilterEntryContract.COLUMN_NAME_SONG_REF + ") REFERENCES " + SongEntryContract.TABLE_NAME + " (" + SongEntryContract.ROWID + "), " +
                    "FOREIGN KEY (" + SongToFilterEntryContract.COLUMN_NAME_FILTER_REF + ") REFERENCES " + FilterEntryContract.TABLE_NAME + " (" + FilterEntryContract._ID + ")" +
                    ")";

    ///////////// schema classes ////////////

    private abstract static class SongEntryContract {
        public static final String TABLE_NAME = "songs_table";
        /**
         * Full-text tables address rows by the implicit rowid, used here in place of
         * BaseColumns._ID.
         */
        public static final String ROWID = "rowid";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LYRICS = "lyrics";
        public static final String COLUMN_NAME_TRANSLATION = "translation";
        /**
         * Holds the output of getSearchableText; it is the column searchSongs runs MATCH against.
         */
        public static final String COLUMN_NAME_SEARCHABLE = "searchable";
        public static final String COLUMN_NAME_YOUTUBE = "youtube";
    }

    private abstract static class CategoryEntryContract implements BaseColumns {
        public static final String TABLE_NAME = "categories_table";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_IS_SYSTEM_CATEGORY = "is_system_category";
        public static final String COLUMN_NAME_DEFAULT_FILTER_REF = "default_filter_ref";
    }

    private abstract static class FilterEntryContract implements BaseColumns {
        public static final String TABLE_NAME = "filters_table";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_CATEGORY_REF = "category_ref";
    }

    private abstract static class SongToFilterEntryContract implements BaseColumns {
        public static final String TABLE_NAME = "song_to_filter_table";
        public static final String COLUMN_NAME_SONG_REF = "song_ref";
        public static final String COLUMN_NAME_FILTER_REF = "filter_ref";
    }

    /////////// DB handler /////////////

    public static class SongsDbHelper extends SQLiteOpenHelper {

        // If you change the database schema, you must increment the database version.
        private static final int DATABASE_VERSION = 4;

        public SongsDbHelper(Context context) {
            // DefaultDatabaseErrorHandler deletes a database file found corrupt, so a later open
            // starts empty and onCreate builds the tables again.
            super(context, DATABASE_NAME, null, DATABASE_VERSION, new DefaultDatabaseErrorHandler());
        }

        /**
         * Builds all four tables when the file is first created.
         */
        public void onCreate(SQLiteDatabase db) {
            synchronized (dbLock) {
                db.execSQL(SQL_CREATE_SONGS_TABLE);
                db.execSQL(SQL_CREATE_CATEGORIES_TABLE);
                db.execSQL(SQL_CREATE_FILTERS_TABLE);
                db.execSQL(SQL_CREATE_SONG_TO_FILTER_TABLE);
            }
        }

        /**
         * No table changes between versions; an upgrade only sets flags on AllSongsActivity. The
         * checks add up: upgrading from version 2 sets all three flags, from version 3 only the
         * last two.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 3) {
                AllSongsActivity.updateSongsTranslation = true;
            }
            if (oldVersion < 4) {
                AllSongsActivity.updateSongsYoutubeLink = true;
                AllSongsActivity.addProSongs = true;
            }
        }
    }
}
