package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * BSSID表，保存身边Wi-Fi热点BSSID<br>
 * 
 */
public final class BssidTable {

	/**
	 * Parallel to columnTypes by index.
	 */
	private static final String[] columnNames = { "sd3350504035", "sd3440515683", "sd4932514046" };
	private static final String[] columnTypes = { "VARCHAR COLLATE NOCASE", Constants.INTEGER_TYPE, Constants.REAL_TYPE };

	// CREATE INDEX bssidIndex on sd18354214336232343936 (sd3350504035);
	public static String createIndex() {
		return SqlBuilder.createIndexSql("bssidIndex", "sd18354214336232343936", new String[] { "sd3350504035" });
	}

	// CREATE TABLE IF NOT EXISTS sd18354214336232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd3350504035
	// VARCHAR COLLATE NOCASE,sd3440515683 INTEGER,sd4932514046 REAL);
	public static String createTable() {
		return SqlBuilder.createTableSql("sd18354214336232343936", columnNames, columnTypes, true);
	}

	// ALTER TABLE sd18354214336232343936 ADD sd3440515683 INTEGER;
	public static String addDefaultColumn() {
		// Only for a table created without sd3440515683. A fresh table already has it, and SQLite
		// rejects the ALTER.
		return SqlBuilder.addDefaultColumnSql("sd18354214336232343936");
	}

	// INSERT INTO sd18354214336232343936(sd3350504035,sd3440515683,sd4932514046) VALUES(?,?,?)
	public static String insertSql() {
		return SqlBuilder.insertSql("sd18354214336232343936", columnNames);
	}

	// /////////////
	// backup
	// /////////////

	// CREATE TABLE IF NOT EXISTS sd18354214336232343936bak
	// (sd3350504035 VARCHAR COLLATE NOCASE,sd3440515683 INTEGER,sd4932514046 REAL);
	public static String createBackupTable() {
		return SqlBuilder.createTableSql("sd18354214336232343936bak", columnNames, columnTypes, false);
	}

	// ALTER TABLE sd18354214336232343936 ADD sd4932514046 TEXT;
	public static String addColumn() {
		// Run this on the main table, and addColumnBackup on the backup, before any copy.
		// copyTableSql names sd4932514046 on both sides.
		return SqlBuilder.addColumnSql("sd18354214336232343936", "sd4932514046", Constants.TEXT_TYPE);
	}

	// ALTER TABLE sd18354214336232343936bak ADD sd4932514046 TEXT;
	public static String addColumnBackup() {
		return SqlBuilder.addColumnSql("sd18354214336232343936bak", "sd4932514046", Constants.TEXT_TYPE);
	}

	/**
	 * Copies main rows whose sd3440515683 equals migrateVersion into the backup.
	 */
	public static String copyToBackup(int migrateVersion) {
		String path = SqlBuilder.joinWithSeparator(new String[] { "sd18354214336232343936bak",
				"sd18354214336232343936", String.valueOf(migrateVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}

	/**
	 * Copies backup rows whose sd3440515683 equals prevVersion into the main table, which assigns
	 * new sd304035 keys.
	 */
	public static String copyFromBackup(int prevVersion) {
		String path = SqlBuilder.joinWithSeparator(new String[] { "sd18354214336232343936",
				"sd18354214336232343936bak", String.valueOf(prevVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}
}
