package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 配置表<br>
 * 
 */
public final class ConfigTable {

	/**
	 * A single column; its only trailing comma is the one createTableSql strips.
	 */
	private static final String[] columnNames = { "sd50504035" };
	private static final String[] columnTypes = { Constants.TEXT_TYPE };

	// CREATE TABLE IF NOT EXISTS sd183436453618504035 (sd50504035 TEXT);
	public static String createTable() {
		// Created without the sd304035 key column.
		return SqlBuilder.createTableSql("sd183436453618504035", columnNames, columnTypes, false);
	}
}
