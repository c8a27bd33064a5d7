/*
 * Builds SQLite statement strings by concatenation for the table classes: inserts with ?
 * placeholders, table creation, column additions, indexes, and an insert-select copy driven by a
 * '#'-joined path from joinWithSeparator.
 */
package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * SQL构建器<br>
 * 
 */
public final class SqlBuilder {

	/**
	 * Each column gets a trailing comma and the last one is removed, so {a,b} yields INSERT INTO
	 * t(a,b) VALUES(?,?); an empty array leaves no comma, and deleteCharAt(-1) throws.
	 */
	public static String insertSql(String table, String[] columnNames) {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(table);
		sb.append("(");
		for (String string : columnNames) {
			sb.append(string).append(",");
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(") ");
		sb.append("VALUES(");
		for (String string : columnNames) {
			sb.append("?,");
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(")");
		return sb.toString();
	}

	/**
	 * columnTypes is read at each index of columnNames, so it must be at least as long;
	 * hasDefaulColumn prepends the sd304035 autoincrement key.
	 */
	public static String createTableSql(String tableName, String[] columnNames, String[] columnTypes,
			boolean hasDefaulColumn) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName);
		sb.append("(");
		if (hasDefaulColumn) {
			sb.append("sd304035 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ,");
		}
		for (int i = 0, length = columnNames.length; i < length; i++) {
			sb.append(columnNames[i]);
			sb.append(" ");
			sb.append(columnTypes[i]);
			sb.append(",");
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(");");
		return sb.toString();
	}

	/**
	 * Adds sd3440515683 as INTEGER, the column copyTableSql filters on.
	 */
	public static String addDefaultColumnSql(String tableName) {
		return addColumnSql(tableName, "sd3440515683", Constants.INTEGER_TYPE);
	}

	public static String addColumnSql(String tableName, String newColumn, String type) {
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ").append(tableName).append(" ADD ").append(newColumn).append(" ").append(type)
				.append(";");
		return sb.toString();
	}

	/**
	 * With '#', parts {a,b,3} give a#b#3, since deleteCharAt drops the final single separator
	 * character.
	 */
	public static String joinWithSeparator(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String string : parts) {
			sb.append(string).append(separator);
		}
		sb.deleteCharAt(sb.lastIndexOf(separator));
		return sb.toString();
	}

	private static String joinWithComma(String[] parts) {
		return joinWithSeparator(parts, ",");
	}

	/**
	 * 由"目标表#源表#值"构建insert ... select语句，复制源表中sd3440515683等于该值的行
	 */
	public static String copyTableSql(String path, String[] fields) {
		// split expects target, source and value in that order, so t_bak#t#3 copies rows of t
		// whose sd3440515683 equals 3 into t_bak.
		String[] split = path.split("#");
		String toTable = split[0];
		String fromTable = split[1];
		String currentVersion = split[2];

		return new StringBuilder("insert into ").append(toTable)
				.append("(")
				.append(joinWithComma(fields))
				.append(") ")
				.append("select ")
				.append(joinWithComma(fields))
				.append(" from ")
				.append(fromTable)
				.append(" where ")
				.append("sd3440515683")
				.append(" = ")
				.append(currentVersion)
				.append(";")
				.toString();
	}

	public static String createIndexSql(String indexName, String table, String... columns) {
		return new StringBuilder("CREATE INDEX ").append(indexName).append(" on ").append(table).append(" (")
				.append(joinWithComma(columns)).append(");").toString();
	}
}
