package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * ap辅助索引表<br>
 * 
 */
public final class AssistApIndexTable {

	/**
	 * Same names as in ApTable but plain TEXT without NOCASE, so matches here are case-sensitive.
	 */
	private static final String[] columnNames = { "sd474640", //
			"sd50504035", "sd3350504035", //
			"sd3440515683" };
	private static final String[] columnTypes = { Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, //
			Constants.INTEGER_TYPE };

	// CREATE TABLE IF NOT EXISTS sd18354205050405051047232343936 (sd474640 TEXT,sd50504035
	// TEXT,sd3350504035 TEXT,sd3440515683 INTEGER);
	public static String createTable() {
		// No sd304035 key column; rows hold only the four listed columns.
		return SqlBuilder.createTableSql("sd18354205050405051047232343936", columnNames, columnTypes, false);
	}

	// CREATE INDEX assist_ap_index on sd18354205050405051047232343936 (sd3350504035);
	public static String createIndex() {
		// The index covers only sd3350504035.
		return SqlBuilder.createIndexSql("assist_ap_index", "sd18354205050405051047232343936",
				new String[] { "sd3350504035" });
	}

	// INSERT INTO sd18354205050405051047232343936(sd474640,sd50504035,sd3350504035,sd3440515683) VALUES(?,?,?,?)
	public static String insertSql() {
		return SqlBuilder.insertSql("sd18354205050405051047232343936", columnNames);
	}
}
