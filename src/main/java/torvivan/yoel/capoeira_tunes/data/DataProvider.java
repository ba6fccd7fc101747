package torvivan.yoel.capoeira_tunes.data;

import java.util.List;

/**
 * Represents a data provider; a database from which we can operate on song and category
 * objects
 *
 */
public interface DataProvider {
    /**
     * Closes the current database connection
     */
    void close();

    /**
     * Return all songs
     * @return a list with all songs in this library
     * @throws DataIOException if a data error occurs
     */
    List<Song> getAllSongs() throws DataIOException;

    /**
     * Return all categories
     * @return a list with all categories in this library
     * @throws DataIOException if a data error occurs
     */
    List<Category> getAllCategories() throws DataIOException;

    /**
     * Gets a category, given its ID
     * @param id the category's ID
     * @return the category object
     * @throws DataIOException if a data error occurs
     */
    Category getCategory(long id) throws DataIOException;

    /**
     * Gets a song, given its ID
     * @param id the song's ID
     * @return the song object
     * @throws DataIOException if a data error occurs
     */
    Song getSong(long id) throws DataIOException;

    /**
     * Gets a filter, given its ID
     * @param id the filter's ID
     * @return the filter object
     * @throws DataIOException if a data error occurs
     */
    Filter getFilter(long id) throws DataIOException;

    /**
     * Adds a song to the database
     * @param song the song to be added
     * @throws DataIOException if a data error occurs
     */
    void add(Song song) throws DataIOException;

    /**
     * Adds a category to the database
     * @param category the category to be added
     * @throws DataIOException if a data error occurs
     */
    void add(Category category) throws DataIOException;

    /**
     * Deletes a category handled by this provider
     * @param category the category to delete
     * @throws DataIOException if a data error occurs
     */
    void delete(Category category) throws DataIOException;

    /**
     * Deletes one or more songs handled by this provider
     * @param songs the songs to delete
     * @throws DataIOException if a data error occurs
     */
    void delete(List<Song> songs) throws DataIOException;


    /**
     * Updates a song in the database to match the values in the given song object
     *
     * @param song the song to be updated
     * @throws DataIOException if a data error occurs
     */
    void update(Song song) throws DataIOException;

    /**
     * Updates a category in the database to match the values in the given category object
     *
     * @param updatedCategory the updated category that will overwrite the current database values
     * @param updateFilters whether to update the category's filters
     * @throws DataIOException if a data error occurs
     */
    void update(Category updatedCategory, boolean updateFilters) throws DataIOException;

    /**
     * Searches for songs based on a string
     * @param filter a string to search the songs by
     * @return a list of songs that match the filter
     * @throws DataIOException if a data error occurs
     */
    List<Song> searchSongs(String filter) throws DataIOException;

    /**
     * Unchecked, so the throws clauses above only document the exception and don't force callers
     * to catch it. As a member of an interface it is implicitly public and static.
     */
    class DataIOException extends RuntimeException {
        /**
         * Fixed so that serialized instances stay readable. Changing it makes earlier serialized
         * forms fail to deserialize.
         */
        private static final long serialVersionUID = 5742653712852774933L;

        /**
         * Used when there is no underlying exception to carry.
         */
        public DataIOException(String msg) {
            super(msg);
        }

        /**
         * Keeps the cause's stack trace. With this constructor getMessage() returns
         * cause.toString(), since no message of its own is given.
         */
        public DataIOException(Exception cause) {
            super(cause);
        }
    }
}
