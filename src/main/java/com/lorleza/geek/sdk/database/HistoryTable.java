package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 历史信息表<br>
 * 
 */
public final class HistoryTable {

	/**
	 * Three TEXT columns, paired with columnTypes by index.
	 */
	private final static String[] columnNames = { "sd50504035", "sd3350504035", "sd474640" };
	private final static String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE };

	// CREATE TABLE IF NOT EXISTS sd1834364536047 (sd50504035 TEXT,sd3350504035 TEXT,sd474640 TEXT);
	public static String createTable() {
		// Created without the sd304035 key column.
		return SqlBuilder.createTableSql("sd1834364536047", columnNames, columnTypes, false);
	}
}
