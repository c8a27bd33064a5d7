package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 积分索引表<br>
 * 
 */
public final class PointsIndexTable {

	/**
	 * sd1234 is last and also comes from addColumn and addColumnBackup. The order matches
	 * columnTypes.
	 */
	private final static String[] columnNames = { "sd474640455150", "sd474640", "sd3440515683", "sd1234" };
	private final static String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.INTEGER_TYPE,
			Constants.TEXT_TYPE };

	//CREATE INDEX pointsIndex on sd183542536453436232343936 (sd474640455150);
	public static String createIndex() {
		return SqlBuilder
				.createIndexSql("pointsIndex", "sd183542536453436232343936", new String[] { "sd474640455150" });
	}

	//CREATE TABLE IF NOT EXISTS sd183542536453436232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd474640455150
	// TEXT,sd474640 TEXT,sd3440515683 INTEGER,sd1234 TEXT);
	public static String createTable() {
		// The main table has the sd304035 key; the backup table does not.
		return SqlBuilder.createTableSql("sd183542536453436232343936", columnNames, columnTypes, true);
	}

	//ALTER TABLE sd183542536453436232343936 ADD sd3440515683 INTEGER;
	public static String addDefaultColumn() {
		// Only for tables lacking sd3440515683, the column that copies filter on.
		return SqlBuilder.addDefaultColumnSql("sd183542536453436232343936");
	}

	//ALTER TABLE sd183542536453436232343936 ADD sd1234 TEXT;
	public static String addColumn() {
		return SqlBuilder.addColumnSql("sd183542536453436232343936", "sd1234", Constants.TEXT_TYPE);
	}

	//CREATE TABLE IF NOT EXISTS sd183542536453436232343936bak
	// (sd474640455150 TEXT,sd474640 TEXT,sd3440515683 INTEGER,sd1234 TEXT);
	public static String createBackupTable() {
		return SqlBuilder.createTableSql("sd183542536453436232343936bak", columnNames, columnTypes, false);
	}

	//ALTER TABLE sd183542536453436232343936bak ADD sd1234 TEXT;
	public static String addColumnBackup() {
		// The backup needs sd1234 too, because copyTableSql lists every column of columnNames on
		// both tables.
		return SqlBuilder.addColumnSql("sd183542536453436232343936bak", "sd1234", Constants.TEXT_TYPE);
	}

	//INSERT INTO sd183542536453436232343936(sd474640455150,sd474640,sd3440515683,sd1234) VALUES(?,?,?,?)
	public static String insertSql() {
		return SqlBuilder.insertSql("sd183542536453436232343936", columnNames);
	}

	/**
	 * Copies rows whose sd3440515683 equals migrateVersion into the backup.
	 */
	public static String copyToBackup(int migrateVersion) {
		String path = SqlBuilder.joinWithSeparator(new String[] { "sd183542536453436232343936bak",
				"sd183542536453436232343936", String.valueOf(migrateVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}

	/**
	 * Copies rows whose sd3440515683 equals prevVersion back; the main table assigns new keys.
	 */
	public static String copyFromBackup(int prevVersion) {
		String path = SqlBuilder.joinWithSeparator(new String[] { "sd183542536453436232343936",
				"sd183542536453436232343936bak", String.valueOf(prevVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}
}
