/*
 * Most tests build data objects directly; the last two launch the app so that the providers hold
 * the five seeded songs. Singletons are reset before each test. The helper assertFails demands an
 * exception of exactly the given class. The final test uses two threads to show that a song read
 * waits on dbLock while a search holds it and then completes.
 */
package torvivan.yoel.capoeira_tunes.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import torvivan.yoel.capoeira_tunes.TestSupport;

/** The rules of the song book's data: chorus marking, sorting, links, categories, ids and storage. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Passes only if the action throws an exception of exactly this class, so a subclass fails the
     * test; the AssertionError from fail is not an Exception, so the catch does not swallow it.
     */
    private static void assertFails(Class<? extends Exception> expected, Runnable action) {
        try {
            action.run();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void chorusLinesAreMarkedAndABareMarkerRepeatsTheWholeLastChorus() {
        List<int[]> chorus = new ArrayList<>();
        // Both "Coro:" and "coro:" are stripped, so the marker ignores case, and the bare
        // "(CHORUS)" line is replaced by the last chorus lines, a and b.
        String text = new Song("S", "Coro: a\ncoro: b\nverse\n(CHORUS)\n", null, null).getLyricsWithMetadata(chorus);
        // Lines are joined with \r\n, but the repeated chorus keeps \n between its own lines, and
        // the trailing newline leaves no empty line at the end.
        assertEquals("a\r\nb\r\nverse\r\na\nb", text);
        assertEquals(3, chorus.size());
        // The ranges are start and end offsets into the returned text, with the end excluded. "a"
        // spans 0 to 1, and "b" spans 3 to 4, after "a\r\n". The repeat starts at 13, which is 6
        // plus 5 for "verse" plus 2 for \r\n, and covers "a\nb" up to 16.
        assertArrayEquals(new int[] {0, 1}, chorus.get(0));
        assertArrayEquals(new int[] {3, 4}, chorus.get(1));
        assertArrayEquals(new int[] {13, 16}, chorus.get(2));
    }

    @Test
    public void songsSortByNameIgnoringCaseAndAccents() {
        // Água comes first because, without its accent and case, it compares as "agua", and "ag"
        // sorts before "al".
        List<Song> songs = new ArrayList<>(Arrays.asList(
                new Song("beta", "x", null, null), new Song("Água", "x", null, null), new Song("alfa", "x", null, null)));
        Collections.sort(songs);
        assertEquals("[Água, alfa, beta]", songs.toString());
    }

    @Test
    public void youtubeLinkTakesTheVideoIdFromKnownFormsAndRejectsOthers() {
        // Each id accepted here is 11 characters long, made of letters, digits, "-" and "_".
        // Spaces around the link and a missing scheme are accepted, while the 5-character "short"
        // and other hosts are rejected.
        assertEquals("Xk3vQ9pLm2A", new YoutubeLink("https://www.youtube.com/watch?v=Xk3vQ9pLm2A").getId());
        assertEquals("Ab3dE6gH9j-", new YoutubeLink(" youtu.be/Ab3dE6gH9j- ").getId());
        assertEquals("Ab3dE6gH9j_", new YoutubeLink("http://youtube.com/embed/Ab3dE6gH9j_").getId());
        // An empty or null link gives no link and no id instead of an exception.
        assertNull(new YoutubeLink("").getLink());
        assertNull(new YoutubeLink(null).getId());
        assertFails(IllegalArgumentException.class, () -> new YoutubeLink("https://vimeo.com/Ab3dE6gH9jK"));
        assertFails(IllegalArgumentException.class, () -> new YoutubeLink("https://youtu.be/short"));
    }

    @Test
    public void categoryKeepsFilterNamesUniqueAndItsDefaultAmongItsFiltersAndSortsSystemFirst() {
        Category angola = new Category("Angola");
        // A second filter with the same name is dropped, and the filter that is kept points back
        // to its category.
        angola.addFilter(new Filter("Slow"));
        angola.addFilter(new Filter("Slow"));
        assertEquals(1, angola.getFilters().size());
        assertSame(angola, angola.getFilters().get(0).getCategory());
        // A filter that is not among the category's filters cannot become its default.
        assertFails(IllegalArgumentException.class, () -> angola.setDefaultFilter(new Filter("Fast")));

        Category zebra = new Category("Zebra");
        // System categories sort before all others whatever their name, so Zebra comes ahead of
        // Angola.
        zebra.setIsSystemCategory(true);
        List<Category> categories = new ArrayList<>(Arrays.asList(angola, zebra));
        Collections.sort(categories);
        assertEquals("[Zebra, Angola]", categories.toString());
    }

    @Test
    public void anIdIsSetOnceAndHeldByOneObjectOfAClass() {
        // Constructing with an id registers the object, so ObjectWithId.get returns this same
        // instance.
        Filter filter = new Filter(5, "x");
        assertSame(filter, ObjectWithId.get(Filter.class, 5));
        // Once set, an id cannot change, and no second Filter can take id 5; a Category may take
        // it, because ids are held per class.
        assertFails(IllegalStateException.class, () -> filter.setId(6));
        assertFails(IllegalStateException.class, () -> new Filter(5, "y"));
        assertEquals(5, new Category(5, "other class").getId());
    }

    @Test
    public void storedSongsCannotBeAddedAgainUnknownOnesFailAndSearchTakesSeveralWords() throws Exception {
        TestSupport.launchApp();
        LoaderNotifierDataProvider provider = LoaderNotifierDataProvider.getInstance();
        Song stored = provider.getAllSongs().get(0);
        // Adding a stored song again, reading an unknown id and deleting a song that was never
        // stored each throw DataIOException, and the count stays at five.
        assertFails(DataProvider.DataIOException.class, () -> provider.add(stored));
        assertFails(DataProvider.DataIOException.class, () -> provider.getSong(999));
        assertFails(DataProvider.DataIOException.class,
                () -> provider.delete(Arrays.asList(new Song("New", "x", null, null))));
        assertEquals(5, provider.getAllSongs().size());

        // The two words are not both in the song's name, yet the song is found, so a search is not
        // a plain substring match on the name.
        assertEquals("[Água do Rio Corre]", provider.searchSongs("corre mar").toString());
    }

    @Test
    public void aSongIsReadWhileASearchHoldsTheDatabase() throws Exception {
        TestSupport.launchApp();
        // Reads the DbDataProvider singleton through its INSTANCE field, so the calls below go
        // straight to it.
        DbDataProvider db = (DbDataProvider) TestSupport.get(DbDataProvider.class, "INSTANCE");
        long id = LoaderNotifierDataProvider.getInstance().getAllSongs().get(0).getId();
        // The songs are read from the database again
        ((Map<?, ?>) TestSupport.get(ObjectWithId.class, "factories")).clear();
        Song[] read = new Song[1];
        List<?>[] found = new List<?>[1];
        // The reader is started by the searcher only after the searcher holds dbLock.
        Thread reader = new Thread(() -> read[0] = db.getSong(id));
        Thread searcher = new Thread(() -> {
            synchronized (DbDataProvider.dbLock) {
                reader.start();
                // BLOCKED shows that the reader is waiting on a monitor while the searcher owns
                // dbLock, and the search then runs with the reader still waiting.
                while (reader.getState() != Thread.State.BLOCKED) {
                    Thread.yield();
                }
                found[0] = db.searchSongs("corre");
            }
        });
        // As daemon threads, a deadlock cannot keep the JVM running, and both joins are limited to
        // ten seconds.
        reader.setDaemon(true);
        searcher.setDaemon(true);
        searcher.start();
        searcher.join(10000);
        reader.join(10000);
        // String.valueOf turns a missing result into "null", so the assertion fails with a message
        // instead of a NullPointerException.
        assertEquals("[Água do Rio Corre]", String.valueOf(found[0]));
        assertEquals(id, read[0].getId());
    }
}
