package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 登录对象表<br>
 * 
 */
public final class SessionTable {

	/**
	 * Three TEXT columns, paired with columnTypes by index.
	 */
	private static final String[] columnNames = { "sd474640", "sd50343645363325132", "sd34434036455119404436" };
	private static final String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE };

	// CREATE TABLE IF NOT EXISTS sd5034364536232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd474640 TEXT,sd50343645363325132 TEXT,sd34434036455119404436 TEXT);
	public static String createTable() {
		// Puts the sd304035 autoincrement key in front of the three columns.
		return SqlBuilder.createTableSql("sd5034364536232343936", columnNames, columnTypes, true);
	}
}
