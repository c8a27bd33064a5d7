package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 基站辅助索引表<br>
 * 
 */
public final class AssistCellIndexTable {

	/**
	 * Parallel to columnTypes by index: three columns and no key column.
	 */
	private static final String[] columnNames = { "sd474640", "sd34364343", "sd3440515683" };
	private static final String[] columnTypes = { Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.INTEGER_TYPE };

	// CREATE TABLE IF NOT EXISTS sd183542050504050512364343232343936 (sd474640 TEXT,sd34364343 TEXT,sd3440515683 INTEGER);
	public static String createTable() {
		return SqlBuilder.createTableSql("sd183542050504050512364343232343936", columnNames, columnTypes, false);
	}

	// CREATE INDEX assist_cell_index on sd183542050504050512364343232343936 (sd34364343);
	public static String createIndex() {
		// The index covers only sd34364343, so lookups by sd474640 scan the table.
		return SqlBuilder.createIndexSql("assist_cell_index", "sd183542050504050512364343232343936",
				new String[] { "sd34364343" });
	}

	// INSERT INTO sd183542050504050512364343232343936(sd474640,sd34364343,sd3440515683) VALUES(?,?,?)
	public static String insertSql() {
		// Three placeholders, bound in columnNames order.
		return SqlBuilder.insertSql("sd183542050504050512364343232343936", columnNames);
	}
}
