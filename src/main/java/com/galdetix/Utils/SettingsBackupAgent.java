package com.galdetix.Utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galdetix.d.DatabaseConfig;

import java.io.IOException;

public class SettingsBackupAgent extends BackupAgentHelper {
	@Override
	public void onCreate() {
		// Backs up two preference files: the app's default preferences and the separate
		// "db_migrated" file.
		BackupHelper settings_helper = new SharedPreferencesBackupHelper(getApplicationContext(), "com.galdetix_preferences",
				"db_migrated");
		// The helper keys "settings" and "files" tag the data in the backup set, so renaming one
		// leaves existing backups unmatched on restore.
		addHelper("settings", settings_helper);

		// Backs up the database file found by the name in DatabaseConfig. FileBackupHelper names
		// files relative to the files folder, so the path goes from there to the databases folder.
		BackupHelper files_helper = new FileBackupHelper(getApplicationContext(), "../databases/"
				+ DatabaseConfig.DATABASE_NAME);
		addHelper("files", files_helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		Log.w("GaldeTix", "Backing up settings and files.");
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		Log.w("GaldeTix", "Restoring settings and files.");
		super.onRestore(data, appVersionCode, newState);
	}
}
