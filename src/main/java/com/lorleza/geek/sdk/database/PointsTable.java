package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 积分信息表<br>
 * 
 */
public final class PointsTable {

	/**
	 * Parallel to columnTypes: the third and fourth columns are INTEGER, the others TEXT.
	 */
	private final static String[] columnNames = { "sd474640455150", "sd474640", "sd373645343623234393619564736",
			"sd4749465340453436", "sd1234" };
	private final static String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.INTEGER_TYPE,
			Constants.INTEGER_TYPE, Constants.TEXT_TYPE };

	// CREATE INDEX pointsIndex on sd1835421332514046453243232343936 (sd474640455150);
	public static String createIndex() {
		return SqlBuilder.createIndexSql("pointsIndex", "sd1835421332514046453243232343936",
				new String[] { "sd474640455150" });
	}

	// CREATE TABLE IF NOT EXISTS sd1835421332514046453243232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd474640455150 TEXT,sd474640
	// TEXT,sd373645343623234393619564736 INTEGER,sd4749465340453436 INTEGER,sd1234 TEXT);
	public static String createTable() {
		return SqlBuilder.createTableSql("sd1835421332514046453243232343936", columnNames, columnTypes, true);
	}

	//INSERT INTO sd1835421332514046453243232343936(sd474640455150,sd474640,sd373645343623234393619564736,sd4749465340453436,sd1234) VALUES(?,?,?,?,?)
	public static String insertSql() {
		// Five placeholders. sd304035 is left for SQLite to assign.
		return SqlBuilder.insertSql("sd1835421332514046453243232343936", columnNames);
	}

	// ALTER TABLE sd1835421332514046453243232343936 ADD sd1234 TEXT;
	public static String addColumn() {
		// For tables created before sd1234 was in columnNames. SQLite rejects this when the column
		// exists.
		return SqlBuilder.addColumnSql("sd1835421332514046453243232343936", "sd1234", Constants.TEXT_TYPE);
	}
}
