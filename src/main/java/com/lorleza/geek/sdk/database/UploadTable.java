/*
 * Provides the CREATE TABLE statement for a three-column table, every column typed INTEGER_TYPE,
 * without the autoincrement key.
 */
package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 *上传WiFi信息数据表<br>
 * 
 */
public final class UploadTable {

	/**
	 * Paired by index with columnTypes; both arrays hold three entries.
	 */
	private static final String[] columnNames = { "sd365336455119564736", "sd514044365051324447", "sd505132515250" };
	private static final String[] columnTypes = { Constants.INTEGER_TYPE, Constants.INTEGER_TYPE, Constants.INTEGER_TYPE };

	//CREATE TABLE IF NOT EXISTS sd4533645511949323442404538 (sd365336455119564736 INTEGER,sd514044365051324447 INTEGER,sd505132515250 INTEGER);
	public static String createTable() {
		return SqlBuilder.createTableSql("sd4533645511949323442404538", columnNames, columnTypes, false);
	}

}
