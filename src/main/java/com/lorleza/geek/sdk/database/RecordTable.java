/*
 * Supplies the CREATE TABLE statement for a six-column table without the autoincrement key column,
 * built by SqlBuilder from two parallel arrays.
 */
package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 用户任务数据表<br>
 * 
 */
public final class RecordTable {

	/**
	 * Order here fixes column order in the generated statement, and each name pairs by index with
	 * columnTypes, so both arrays must keep equal length.
	 */
	private final static String[] columnNames = { "sd365336455119564736", "sd3653364551835", "sd474640",
			"sd514044365051324447", "sd49364336533245343611405051", "sd40502047434632353635183649533649" };
	private final static String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE,
			Constants.INTEGER_TYPE, Constants.TEXT_TYPE, Constants.INTEGER_TYPE };

	//CREATE TABLE IF NOT EXISTS sd1835421834364536453364551 (sd365336455119564736 TEXT,sd3653364551835
	// TEXT,sd474640 TEXT,sd514044365051324447 INTEGER,sd49364336533245343611405051 TEXT,sd40502047434632353635183649533649 INTEGER);
	public static String createTable() {
		// false omits the sd304035 key column.
		return SqlBuilder.createTableSql("sd1835421834364536453364551", columnNames, columnTypes, false);
	}

}
