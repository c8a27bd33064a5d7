package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 异常表<br>
 * 
 */
public final class ExceptionTable {

	private static final String[] columnNames = { "sd51404436", "sd51394936323513324436", "sd44365050323836",
			"sd3446524551", "sd3932503934463536" };
	/**
	 * Parallel to columnNames by index: TEXT, TEXT, REAL, INTEGER, INTEGER.
	 */
	private static final String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.REAL_TYPE,
			Constants.INTEGER_TYPE, Constants.INTEGER_TYPE };

	//CREATE TABLE IF NOT EXISTS sd455343647514046451932334336 (sd51404436 TEXT,sd51394936323513324436
	// TEXT,sd44365050323836 REAL,sd3446524551 INTEGER,sd3932503934463536 INTEGER);
	public static String createTable() {
		return SqlBuilder.createTableSql("sd455343647514046451932334336", columnNames, columnTypes, false);
	}

	//ALTER TABLE sd455343647514046451932334336 ADD sd3446524551 INTEGER;
	public static String addColumn() {
		// Adds the fourth column to tables that lack it. SQLite rejects this if the column exists.
		return SqlBuilder.addColumnSql("sd455343647514046451932334336", "sd3446524551", Constants.INTEGER_TYPE);
	}
	
	//ALTER TABLE sd455343647514046451932334336 ADD sd3932503934463536 INTEGER;
	public static String addColumnSecond() {
		// Adds the fifth column under the same rule.
		return SqlBuilder.addColumnSql("sd455343647514046451932334336", "sd3932503934463536", Constants.INTEGER_TYPE);
	}
}
