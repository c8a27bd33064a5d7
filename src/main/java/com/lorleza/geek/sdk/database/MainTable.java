package com.lorleza.geek.sdk.database;

import com.lorleza.geek.sdk.config.Constants;

/**
 * 用户信息表<br>
 * 
 */
public final class MainTable {

	/**
	 * Holds 32 names, grouped line by line the same way as columnTypes so that index i pairs with
	 * type i. Any reorder in one array must be mirrored in the other.
	 */
	private static final String[] columnNames = { "sd34434036455119404436", "sd324711405051", "sd34405156835", //
			"sd364551364919404436", "sd50513256185132495119404436", "sd505132564453519404436", //
			"sd4336325336185132495119404436", "sd433632533619404436", "sd49364852365051835", "sd34463536", //
			"sd3446454536345132334336", "sd5034364536204943", "sd44365050323836", "sd524943", "sd474640", //
			"sd45324436", "sd5051325152502463536", "sd4936504746455036835", "sd49363446493519404436", //
			"sd47324936455113324436", "sd473249364551835", "sd343251363846495613324436", "sd3432513638464956835", //
			"sd4346343251404645", "sd45365154464942246454536345119564736", "sd344645453634513635224037408453746", //
			"sd344645453634513635183436453622403740", "sd344346503611463432514046458453746", "sd49524512463536", //
			"sd36455136491839464719564736", "sd365336455119564736", "sd3653364551835" };
	/**
	 * All TEXT except sd324711405051 (second, REAL) and sd49363446493519404436 (nineteenth,
	 * INTEGER).
	 */
	private static final String[] columnTypes = { Constants.TEXT_TYPE, Constants.REAL_TYPE, Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.INTEGER_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE, //
			Constants.TEXT_TYPE, Constants.TEXT_TYPE, Constants.TEXT_TYPE };

	// CREATE TABLE IF NOT EXISTS sd1834364536114638(sd34434036455119404436 TEXT,sd324711405051 REAL,sd34405156835 TEXT,
	// ...,sd49363446493519404436 INTEGER,...,sd3653364551835 TEXT);
	public static String createTable() {
		// No sd304035 key column.
		return SqlBuilder.createTableSql("sd1834364536114638", columnNames, columnTypes, false);
	}

	// DROP TABLE IF EXISTS sd1834364536114638;
	public static String dropTable() {
		// IF EXISTS makes this a no-op when the table is absent. createTable then builds every
		// current column, so none of the ALTER methods apply to the new table.
		StringBuilder sb = new StringBuilder();
		sb.append("DROP TABLE IF EXISTS ").append("sd1834364536114638").append(";");
		return sb.toString();
	}

	// ALTER TABLE sd1834364536114638 ADD sd343251363846495613324436 TEXT;
	public static String addColumnOne() {
		// The thirteen ALTER methods add columns 20 through 32 of columnNames, each as TEXT. Each
		// column is already in columnNames, so each ALTER fails on a table built by createTable
		// and applies only to a table that lacks that column.
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd343251363846495613324436", Constants.TEXT_TYPE);
	}

	// ALTER TABLE sd1834364536114638 ADD sd3432513638464956835 TEXT;
	public static String addColumnTwo() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd3432513638464956835", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd47324936455113324436 TEXT;
	public static String addColumnThree() {
		// Method order differs from array order: One and Two add columns 22 and 23, while Three
		// and Four add columns 20 and 21.
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd47324936455113324436", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd473249364551835 TEXT;
	public static String addColumnFour() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd473249364551835", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd4346343251404645 TEXT;
	public static String addColumnFive() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd4346343251404645", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd45365154464942246454536345119564736 TEXT;
	public static String addColumnSix() {
		// Same rule as addColumnOne: run only on a table missing this column.
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd45365154464942246454536345119564736", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd344645453634513635224037408453746 TEXT;
	public static String addColumnSeven() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd344645453634513635224037408453746",
				Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd344645453634513635183436453622403740 TEXT;
	public static String addColumnEight() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd344645453634513635183436453622403740",
				Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd344346503611463432514046458453746 TEXT;
	public static String addColumnNine() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd344346503611463432514046458453746",
				Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd49524512463536 TEXT;
	public static String addColumnTen() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd49524512463536", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd36455136491839464719564736 TEXT;
	public static String addColumnEleven() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd36455136491839464719564736", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd365336455119564736 TEXT;
	public static String addColumnTwelve() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd365336455119564736", Constants.TEXT_TYPE);
	}

	//ALTER TABLE sd1834364536114638 ADD sd3653364551835 TEXT;
	public static String addColumnThirteen() {
		return SqlBuilder.addColumnSql("sd1834364536114638", "sd3653364551835", Constants.TEXT_TYPE);
	}
}
