package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * AP表，保存身边Wi-Fi信息<br>
 * 
 */
public final class ApTable {

	/**
	 * Parallel to columnTypes by index. sd3440515683 is the column that copyToBackup and
	 * copyFromBackup filter on.
	 */
	private static final String[] columnNames = { "sd50504035", "sd3350504035", //
			"sd474640", "sd4932514046", "sd3440515683" };
	/**
	 * NOCASE makes the first two columns, and the index on them, compare ASCII letters without
	 * regard to case.
	 */
	private static final String[] columnTypes = { "VARCHAR COLLATE NOCASE", "VARCHAR COLLATE NOCASE", //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.INTEGER_TYPE };

	//CREATE TABLE IF NOT EXISTS sd183542047232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd50504035 VARCHAR COLLATE NOCASE,sd3350504035 VARCHAR COLLATE NOCASE,sd474640 TEXT,sd4932514046 TEXT,sd3440515683 INTEGER);
	public static String createMainTable() {
		return SqlBuilder.createTableSql("sd183542047232343936", columnNames, columnTypes, true);
	}

	// CREATE INDEX apIndex_ssid_bssid on sd183542047232343936 (sd50504035,sd3350504035);
	public static String createApIndex() {
		return SqlBuilder.createIndexSql("apIndex_ssid_bssid", "sd183542047232343936", "sd50504035", "sd3350504035");
	}

	// ALTER TABLE sd183542047232343936 ADD sd3440515683 INTEGER;
	public static String addDefaultColumn() {
		// For a table created before sd3440515683 was in columnNames. On a fresh table the column
		// already exists and SQLite rejects the ALTER.
		return SqlBuilder.addDefaultColumnSql("sd183542047232343936");
	}

	// INSERT INTO sd183542047232343936(sd50504035,sd3350504035,sd474640,sd4932514046,sd3440515683) VALUES(?,?,?,?,?)
	public static String insertSql() {
		return SqlBuilder.insertSql("sd183542047232343936", columnNames);
	}

	// /////////////
	// backup
	// /////////////

	// CREATE TABLE IF NOT EXISTS sd183542047232343936bak
	// (sd50504035 VARCHAR COLLATE NOCASE,sd3350504035 VARCHAR COLLATE NOCASE,sd474640 TEXT,sd4932514046
	// TEXT,sd3440515683 INTEGER);
	public static String createBackupTable() {
		// The backup has no key column, so copies carry only columnNames and the main table
		// assigns new sd304035 values on restore.
		return SqlBuilder.createTableSql("sd183542047232343936bak", columnNames, columnTypes, false);
	}

	/**
	 * Copies main-table rows whose sd3440515683 equals migrateVersion into the backup.
	 */
	public static String copyToBackup(int migrateVersion) {
		String path = SqlBuilder.joinWithSeparator(
				new String[] { "sd183542047232343936bak", "sd183542047232343936", String.valueOf(migrateVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}

	/**
	 * Copies backup rows whose sd3440515683 equals prevVersion back into the main table.
	 */
	public static String copyFromBackup(int prevVersion) {
		String path = SqlBuilder.joinWithSeparator(
				new String[] { "sd183542047232343936", "sd183542047232343936bak", String.valueOf(prevVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}

}
