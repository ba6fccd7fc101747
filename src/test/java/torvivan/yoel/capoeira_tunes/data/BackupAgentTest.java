/*
 * Checks that the app registers BackupAgent, and that changing a song or the last watched filter
 * asks the backup manager for a backup. It also checks that the agent's backup and restore wait on
 * DbDataProvider.dbLock. The single test compares ShadowBackupManager's data-changed count before
 * and after each change. It then runs onBackup and onRestore on a worker thread while the test
 * thread holds the lock.
 */
package torvivan.yoel.capoeira_tunes.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupManager;

import java.io.File;

import torvivan.yoel.capoeira_tunes.TestSupport;
import torvivan.yoel.capoeira_tunes.WatchedFilter;
import torvivan.yoel.capoeira_tunes.home_activity.AllSongsActivity;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void dataAndSettingsChangesAskForABackupThatWaitsForTheDatabaseLock() throws Exception {
        AllSongsActivity home = TestSupport.launchApp();
        assertEquals(BackupAgent.class.getName(), home.getApplicationInfo().backupAgentName);

        // The count is compared only for growth, since launching the app may already have raised
        // it.
        ShadowBackupManager backupManager = shadowOf(new BackupManager(home));
        int changes = backupManager.getDataChangedCount();
        Song song = LoaderNotifierDataProvider.getInstance().getAllSongs().get(0);
        song.setRawTranslation("The river water runs to the sea");
        LoaderNotifierDataProvider.getInstance().update(song);
        assertTrue(backupManager.getDataChangedCount() > changes);
        changes = backupManager.getDataChangedCount();
        // A change to settings must also raise the count, not only a database write.
        WatchedFilter.setLastWatchedFilter(home, song.getFilters().iterator().next());
        assertTrue(backupManager.getDataChangedCount() > changes);

        BackupAgent agent = BackupAgentController.of(new BackupAgent()).create().get();
        // The state file in the cache directory is opened for reading and writing and created if
        // missing, because both calls take it as their new state.
        File state = new File(home.getCacheDir(), "backup_state");
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(state,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        Thread backup = new Thread(() -> {
            try {
                // The backup gets no old state and an empty data output; the restore gets an empty
                // input with app version 1.
                agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);
                agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, newState);
            } catch (Exception e) {
                // The exception is rethrown as an AssertionError on the worker thread, so the test
                // itself sees only that the thread has ended.
                throw new AssertionError(e);
            }
        });
        // While the test thread holds dbLock, the worker must reach BLOCKED, that is, waiting to
        // enter a monitor, which here is expected to be dbLock.
        synchronized (DbDataProvider.dbLock) {
            backup.start();
            long end = System.currentTimeMillis() + 5000;
            // Polls every 10 ms, and the five-second deadline stops the loop if the thread never
            // blocks.
            while (backup.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals(Thread.State.BLOCKED, backup.getState());
        }
        // Once the lock is released, the worker must finish both calls within ten seconds.
        backup.join(10000);
        assertFalse(backup.isAlive());
    }
}
