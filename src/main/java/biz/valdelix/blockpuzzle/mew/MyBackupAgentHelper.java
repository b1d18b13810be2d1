/*
 * Registers Android backup helpers for the shared preferences file "bp" under key "prefs", and for
 * six data files under key "files". Backup and restore each hold LevelProvider.lock, so they
 * cannot overlap with other code that synchronizes on that lock while reading or writing those
 * files.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class MyBackupAgentHelper extends BackupAgentHelper {

	@Override
	public void onCreate() {
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "bp");
		addHelper("prefs", helper);
		FileBackupHelper fbh = new FileBackupHelper(this, "sh.dat2n0", "sh.dat2n1", "sh.dat2n2", "sh.dat2n3", "sh.dat2n4", "sh.dat2n5");
		addHelper("files", fbh);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		// The lock is held only during the helper call, and the log line runs after it is
		// released.
		synchronized (LevelProvider.lock) {
			super.onBackup(oldState, data, newState);
		}
		Log.e("", "ON BACKUP");
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		synchronized (LevelProvider.lock) {
			super.onRestore(data, appVersionCode, newState);
		}
		Log.e("", "ON RESTORE");
	}

}
