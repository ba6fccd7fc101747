package torvivan.yoel.capoeira_tunes.data;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Defines the backup and restore behavior for capoeira tunes, using Android's backup service.
 *
 */
public class BackupAgent extends BackupAgentHelper {
    private static final String DB_FILE_NAME = "CapoeiraSongs.db";
    private static final String FILES_BACKUP_KEY = "files";
    private static final String PREFS_NAME = "torvivan.yoel.capoeira_tunes_preferences";
    private static final String PREFS_BACKUP_KEY = "prefs";

    @Override
    public void onCreate() {
        // Create a helper for backing up files - the database file
        BackupHelper dbs = new FileBackupHelper(this, "../databases/" + DB_FILE_NAME);
        // FileBackupHelper paths are relative to the app's files directory, so "../" steps up to
        // reach the sibling databases directory. The key and file name identify the backed-up
        // data, so renaming either stops older backups from being matched on restore.
        addHelper(FILES_BACKUP_KEY, dbs);
        // Create a helper for backing up the app's preferences
        BackupHelper preferences = new SharedPreferencesBackupHelper(this, PREFS_NAME);
        addHelper(PREFS_BACKUP_KEY, preferences);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        // Holding the same lock as DbDataProvider means any code that guards database access with
        // it is held off while the file is read.
        synchronized (DbDataProvider.dbLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        // Restore overwrites the database file, so it takes the same lock to keep other users of
        // the lock out until the file is fully written.
        synchronized (DbDataProvider.dbLock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }

    /**
     * Notifies the system to backup the data for this application
     * @param context the Android context
     */
    public static void backup(Context context) {
        BackupManager bm = new BackupManager(context);
        // This only marks the data as changed. The backup service decides when onBackup actually
        // runs.
        bm.dataChanged();
    }
}
