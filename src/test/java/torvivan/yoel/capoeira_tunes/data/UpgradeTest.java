/*
 * Checks that relaunching the app over a database whose stored version has been lowered to 3 or 2
 * brings its data up to date. relaunchWithDatabaseAt first blanks one song's translation and link
 * through the data provider. It then rewrites the version number in the SQLite file directly,
 * resets the singletons and launches again, so the next open sees an older database. Each test
 * then reads songs back through the provider's list with the song helper.
 */
package torvivan.yoel.capoeira_tunes.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import torvivan.yoel.capoeira_tunes.DialogUtils;
import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

/** A database left by an older version of the app is brought up to date on the next launch. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Replaced by relaunchWithDatabaseAt, so code after a relaunch must use this field rather than
     * keep the earlier instance.
     */
    private AllSongsActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        home = TestSupport.launchApp();
    }

    /**
     * Linear search by exact name over the provider's current songs; a null result is how the
     * tests assert that a song is absent.
     */
    private static Song song(String name) {
        for (Song song : LoaderNotifierDataProvider.getInstance().getAllSongs()) {
            if (song.getName().equals(name)) {
                return song;
            }
        }
        return null;
    }

    /** Leaves Berimbau Chamou without translation and link, in a database of the given version. */
    private void relaunchWithDatabaseAt(int version) throws Exception {
        // The blanking is saved through update before the version is lowered, so any value found
        // after the relaunch came from the upgrade and not from the original data.
        Song song = song("Berimbau Chamou");
        song.setRawTranslation("");
        song.setYoutubeLink("");
        LoaderNotifierDataProvider.getInstance().update(song);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath(DbDataProvider.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Lowering the stored version is what makes the next open treat the file as an older
        // database.
        db.setVersion(version);
        db.close();
        // Without the reset the provider from the first launch would be reused, and launchApp
        // would not open the file again.
        TestSupport.resetSingletons();
        home = TestSupport.launchApp();
        // The relaunch's work finishes after launchApp returns, so the wait needs both the added
        // song and a non-null link before any assertion.
        TestSupport.waitFor(() -> song("Roda de Domingo") != null
                && song("Berimbau Chamou").getYoutubeLink().getLink() != null);
    }

    @Test
    public void version3GetsTheFormerlyProSongsAndMissingLinksOnce() throws Exception {
        // Baseline: a fresh install does not have the song that the version-3 upgrade adds.
        assertNull(song("Roda de Domingo"));
        relaunchWithDatabaseAt(3);
        assertEquals("https://www.youtube.com/watch?v=Xk3vQ9pLm2A", song("Berimbau Chamou").getYoutubeLink().getLink());
        // Version 3 gets the link back but not the translation; the version-2 test shows that
        // translation restoring only happens there.
        assertEquals("", song("Berimbau Chamou").getRawTranslation());
        Song pro = song("Roda de Domingo");
        assertEquals(3, pro.getFilters().size());
        // The fresh data holds 5 songs (deleting 2 leaves 3 in SongsInFilterFragmentTest), so 6
        // means the upgrade added exactly one.
        assertEquals(6, LoaderNotifierDataProvider.getInstance().getAllSongs().size());

        // A link the user removes afterwards stays removed
        Song song = song("Berimbau Chamou");
        song.setYoutubeLink("");
        LoaderNotifierDataProvider.getInstance().update(song);
        // This launch finds the database already up to date, so the link restoring must not run
        // again and the removed link must stay null.
        AllSongsActivity again = Robolectric.buildActivity(AllSongsActivity.class).setup().get();
        Object executer = again.getSupportFragmentManager().findFragmentByTag("EXECUTER");
        // The private mIsFinished flag of the EXECUTER fragment is read by reflection, so the
        // final check waits until that fragment's launch work is done.
        Field finished = DialogUtils.Executer.class.getDeclaredField("mIsFinished");
        finished.setAccessible(true);
        TestSupport.waitFor(() -> {
            try {
                return finished.getBoolean(executer);
            } catch (IllegalAccessException e) {
                // The lambda cannot throw the checked exception, so it becomes a test failure.
                throw new AssertionError(e);
            }
        });
        assertNull(song("Berimbau Chamou").getYoutubeLink().getLink());
    }

    @Test
    public void version2AlsoGetsMissingTranslations() throws Exception {
        relaunchWithDatabaseAt(2);
        // Starting at version 2 also restores the blanked translation.
        assertTrue(song("Berimbau Chamou").getRawTranslation().startsWith("The berimbau called"));
        // After the upgrade work both static flags on AllSongsActivity are false again.
        assertFalse(AllSongsActivity.updateSongsTranslation || AllSongsActivity.addProSongs);
    }
}
