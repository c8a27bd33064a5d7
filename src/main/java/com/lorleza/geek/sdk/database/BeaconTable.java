package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * Beacon信息表<br>
 * 
 */
public final class BeaconTable {

	/**
	 * Parallel to columnTypes: sd333632344645 is NOCASE text, sd3440515683 is INTEGER,
	 * sd4932514046 is REAL.
	 */
	private static final String[] columnNames = { "sd333632344645", "sd3440515683", "sd4932514046" };
	private static final String[] columnTypes = { "VARCHAR COLLATE NOCASE", Constants.INTEGER_TYPE, Constants.REAL_TYPE };

	// CREATE INDEX beaconIndex on sd18354213632344645232343936 (sd333632344645);
	public static String createIndex() {
		// The column is NOCASE, so this index serves case-insensitive matches on sd333632344645.
		return SqlBuilder.createIndexSql("beaconIndex", "sd18354213632344645232343936",
				new String[] { "sd333632344645" });
	}

	// CREATE TABLE IF NOT EXISTS sd18354213632344645232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd333632344645
	// VARCHAR COLLATE NOCASE,sd3440515683 INTEGER,sd4932514046 REAL);
	public static String createTable() {
		return SqlBuilder.createTableSql("sd18354213632344645232343936", columnNames, columnTypes, true);
	}

	//INSERT INTO sd18354213632344645232343936(sd333632344645,sd3440515683,sd4932514046) VALUES(?,?,?)
	public static String insertSql() {
		return SqlBuilder.insertSql("sd18354213632344645232343936", columnNames);
	}

	// ///////////
	// backup
	// ///////////

	// CREATE TABLE IF NOT EXISTS sd18354213632344645232343936bak
	// (sd333632344645 VARCHAR COLLATE NOCASE,sd3440515683 INTEGER,sd4932514046 REAL);
	public static String createBackupTable() {
		// Same columns without the key, so copies between the two tables line up by name.
		return SqlBuilder.createTableSql("sd18354213632344645232343936bak", columnNames, columnTypes, false);
	}

	/**
	 * Copies only rows whose sd3440515683 equals migrateVersion.
	 */
	public static String copyToBackup(int migrateVersion) {
		String path = SqlBuilder.joinWithSeparator(new String[] { "sd18354213632344645232343936bak",
				"sd18354213632344645232343936", String.valueOf(migrateVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}

	/**
	 * Restored rows get fresh sd304035 values from the main table.
	 */
	public static String copyFromBackup(int prevVersion) {
		String path = SqlBuilder.joinWithSeparator(new String[] { "sd18354213632344645232343936",
				"sd18354213632344645232343936bak", String.valueOf(prevVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}
}
