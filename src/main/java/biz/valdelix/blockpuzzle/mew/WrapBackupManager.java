/*
 * Wraps BackupManager so that callers can first run checkAvailable, which throws
 * ClassNotFoundException where the class cannot load, and then report changes through dataChanged.
 */
package biz.valdelix.blockpuzzle.mew;

import android.app.backup.BackupManager;
import android.content.Context;

public class WrapBackupManager {
	private BackupManager backupManager;

	/* throws where the platform has no BackupManager */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.app.backup.BackupManager");
	}

	public WrapBackupManager(Context c) {
		backupManager = new BackupManager(c);
	}

	public void dataChanged() {
		backupManager.dataChanged();
	}
}
