package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * Cell基站信息表<br>
 * 
 */
public final class CellTable {

	/**
	 * Parallel to columnTypes. On older tables, sd3440515683 and sd474640 come from
	 * addDefaultColumn and addColumn.
	 */
	private final static String[] columnNames = { "sd34364343", "sd3440515683", "sd474640" };
	private final static String[] columnTypes = { Constants.TEXT_TYPE, Constants.INTEGER_TYPE, Constants.TEXT_TYPE };

	// CREATE INDEX cellIndex on sd183542236434336232343936 (sd34364343);
	public static String createIndex() {
		return SqlBuilder.createIndexSql("cellIndex", "sd183542236434336232343936", new String[] { "sd34364343" });
	}

	// CREATE TABLE IF NOT EXISTS sd183542236434336232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd34364343
	// TEXT,sd3440515683
	// INTEGER,sd474640 TEXT);
	public static String createTable() {
		// IF NOT EXISTS does not add columns to an existing table, which is why the ALTER methods
		// below exist.
		return SqlBuilder.createTableSql("sd183542236434336232343936", columnNames, columnTypes, true);
	}

	// ALTER TABLE sd183542236434336232343936 ADD sd3440515683 INTEGER;
	public static String addDefaultColumn() {
		// Fails with a duplicate column on a table created from the current columnNames.
		return SqlBuilder.addDefaultColumnSql("sd183542236434336232343936");
	}

	// ALTER TABLE sd183542236434336232343936 ADD sd474640 TEXT;
	public static String addColumn() {
		// Same rule: run only on tables that still lack sd474640.
		return SqlBuilder.addColumnSql("sd183542236434336232343936", "sd474640", Constants.TEXT_TYPE);
	}

	//INSERT INTO sd183542236434336232343936(sd34364343,sd3440515683,sd474640) VALUES(?,?,?)
	public static String insertSql() {
		return SqlBuilder.insertSql("sd183542236434336232343936", columnNames);
	}

	// /////////////
	// backup
	// /////////////

	// CREATE TABLE IF NOT EXISTS sd183542236434336232343936bak
	// (sd34364343 TEXT,sd3440515683 INTEGER,sd474640 TEXT);
	public static String createBackupTable() {
		return SqlBuilder.createTableSql("sd183542236434336232343936bak", columnNames, columnTypes, false);
	}

	/**
	 * The filter value is the int written as a bare SQL number.
	 */
	public static String copyToBackup(int migrateVersion) {
		String path = SqlBuilder.joinWithSeparator(
				new String[] { "sd183542236434336232343936bak", "sd183542236434336232343936",
						String.valueOf(migrateVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}

	/**
	 * Inserted rows take new sd304035 values, since the backup has no key column.
	 */
	public static String copyFromBackup(int prevVersion) {
		String path = SqlBuilder.joinWithSeparator(
				new String[] { "sd183542236434336232343936", "sd183542236434336232343936bak",
						String.valueOf(prevVersion) }, "#");
		return SqlBuilder.copyTableSql(path, columnNames);
	}
}
