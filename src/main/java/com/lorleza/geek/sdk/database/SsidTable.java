package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * SSID信息表，保存身边Wi-Fi SSID<br>
 * 
 */
public final class SsidTable {

	/**
	 * All TEXT. sd5440433534324935 is last, and addColumn also adds it to tables that lack it.
	 */
	private final static String[] columnNames = { "sd50504035", "sd4932514046", "sd5440433534324935" };
	private final static String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE };

	//CREATE INDEX ssidIndex on sd183542181883232343936 (sd50504035);
	public static String createIndex() {
		// The column is plain TEXT, so this index matches sd50504035 case-sensitively, unlike the
		// NOCASE column of the same name in ApTable.
		return SqlBuilder.createIndexSql("ssidIndex", "sd183542181883232343936", new String[] { "sd50504035" });
	}

	// INSERT INTO sd183542181883232343936(sd50504035,sd4932514046,sd5440433534324935) VALUES(?,?,?)
	public static String insertSql() {
		return SqlBuilder.insertSql("sd183542181883232343936", columnNames);
	}

	// CREATE TABLE IF NOT EXISTS sd183542181883232343936(sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,sd50504035 TEXT,sd4932514046 TEXT,sd5440433534324935 TEXT);
	public static String createTable() {
		return SqlBuilder.createTableSql("sd183542181883232343936", columnNames, columnTypes, true);
	}

	// ALTER TABLE sd183542181883232343936 ADD sd5440433534324935 TEXT;
	public static String addColumn() {
		// Only for tables lacking sd5440433534324935.
		return SqlBuilder.addColumnSql("sd183542181883232343936", "sd5440433534324935", Constants.TEXT_TYPE);
	}
}
