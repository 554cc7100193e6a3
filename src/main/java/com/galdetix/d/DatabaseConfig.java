package com.galdetix.d;

/**
 * Name of the database file that SettingsBackupAgent backs up. This version of the app keeps no
 * database, so the file does not exist and nothing is backed up from it.
 */
public class DatabaseConfig {

	public static final String DATABASE_NAME = "galdetix.db";

}
