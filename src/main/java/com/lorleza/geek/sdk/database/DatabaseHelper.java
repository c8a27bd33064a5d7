/*
 * Opens the SDK's SQLite database through one lazily built helper and brings its schema to version
 * 23. The first getInstance builds the helper from GeekManager's context and opens a writable
 * connection. During that open, SQLiteOpenHelper calls onCreate for a new file or onUpgrade for an
 * older one, and only afterwards is the connection stored for getDatabase. onCreate and the
 * fall-through switch in onUpgrade share the upgradeTo helpers, and schema statements go through
 * execSafely, so a failing statement is logged and the rest still run. closeInstance closes the
 * connection and clears both statics, so the next getInstance reopens the file.
 */
package com.lorleza.geek.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.NationalCache;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.ResourceStrings;
import com.lorleza.geek.sdk.thread.StringDecoder;

/**
 * @DESP sqlite数据库的升级逻辑
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The file name is decoded once when the class loads; with a different name the helper opens a
     * different file, and onCreate runs if that file is new.
     */
    public static final String DATABASE_NAME          = StringDecoder.unscrambleString(new byte[]{-71, -72, -65, -92, 35, 63, 26, -99, -69, 85});
    /**
     * Raising this makes the next open call onUpgrade with the stored version as oldVersion. Only
     * case 22 ends in break, so a step for a higher version has to come after it for older
     * databases to reach it.
     */
    private static final int    DATABASE_VERSION      = 23;
    /**
     * It is used as a negative cache_size, which SQLite reads as a size in KiB rather than a page
     * count, so 500 gives about 500 KiB of page cache.
     */
    private static          int DATABASE_CACHE_PAGES   = 500;
    /**
     * It is volatile so that the unlocked first check in getInstance sees a fully built helper.
     */
    private static volatile DatabaseHelper              instance;
    /**
     * The shared connection is set only after getWritableDatabase returns in the constructor, or
     * earlier by onDowngrade, and is null again after closeInstance.
     */
    private static          SQLiteDatabase              database;

    /**
     * getWritableDatabase runs onCreate or onUpgrade before it returns, so those callbacks must
     * use their parameter and not the static field, which is still null at that point.
     */
    private DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = getWritableDatabase();
        try {
            database.execSQL("PRAGMA cache_size = -"+DATABASE_CACHE_PAGES+"");
        } catch (Exception e) {
            SdkLog.logException("setCacheSize", e);
        }
    }

    /**
     * Returns null when GeekManager has no context yet or when opening fails. The failure is only
     * printed, and instance stays null, so the next call tries again.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    try {
                        final Context context = GeekManager.getInstance().context;
                        if (context != null) {
                            instance = new DatabaseHelper(context);
                        }
                    } catch (final Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * This is null until the first successful getInstance and again after closeInstance; a
     * reference taken earlier points to the closed connection.
     */
    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * This runs only for a file with no schema version, and afterwards the version is recorded as
     * 23, so onUpgrade never runs for it. The tables the upgrade path reaches therefore have to be
     * made here, in the same order.
     */
    @Override
    public void onCreate(final SQLiteDatabase n) {
        // One label serves every statement below; it appears only in the failure log that
        // execSafely writes.
        final String log = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "create");
        execSafely(n, ConfigTable.createTable(), log);
        execSafely(n, MainTable.createTable(), log);
        execSafely(n, HistoryTable.createTable(), log);
        execSafely(n, ExceptionTable.createTable(), log);
        execSafely(n, SsidTable.createTable(), log);
        execSafely(n, RecordTable.createTable(), log);
        execSafely(n, SessionTable.createTable(), log);

        //-- 13 --//
        upgradeTo13(n);

        // The indexes come after upgradeTo13 because they cover the cell, points index and bssid
        // tables it creates. Run earlier, they would fail and only be logged.
        createAllIndexes(n, log);

        //-- 17 --//
        upgradeTo17(n);

        execSafely(n, BeaconTable.createTable(), log);
        execSafely(n, BeaconTable.createIndex(), log);
        execSafely(n, BeaconTable.createBackupTable(), log);

        // -- 20 -- //
        upgradeTo20(n);

        // -- 21 -- //
        upgradeTo21(n);

        // -- 22 -- //
        upgradeTo22(n);
    }

    /**
     * This replaces SQLiteOpenHelper's default, which throws when the stored version is above 23,
     * so the open succeeds and the newer schema is used unchanged. It can run inside the
     * constructor before getWritableDatabase returns, which is why it may fill the static field
     * early.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        if (DatabaseHelper.database == null) {
            DatabaseHelper.database = database;
        }
    }

    /**
     * Example: a stored version of 19 enters at case 19 and runs upgradeTo20, upgradeTo21,
     * upgradeTo22 and the 22To23 step, then reaches the break. Any oldVersion that is not listed
     * goes to default and changes nothing.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase n, final int oldVersion, final int newVersion) {
        SdkLog.logResource(R.string.geek_sdk_log_881);
        // cases fall through so that every later upgrade step runs too
        switch (oldVersion) {
            case 1:
            case 2:
                execSafely(n, ConfigTable.createTable(), ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "1Or2To3"));
            case 3:
                {
                    final SQLiteDatabase back = n;
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "3To4");
                    execSafely(back, MainTable.dropTable(), b);
                    execSafely(back, MainTable.createTable(), b);
                }
            case 4:
                {
                    final SQLiteDatabase back = n;
                    final String backup = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "4To5");
                    execSafely(back, MainTable.addColumnThree(), backup);
                    execSafely(back, MainTable.addColumnFour(), backup);
                    execSafely(back, MainTable.addColumnOne(), backup);
                    execSafely(back, MainTable.addColumnTwo(), backup);
                }
            case 5:
                execSafely(n, HistoryTable.createTable(), ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "5To6"));
            case 6:
                execSafely(n, MainTable.addColumnFive(), ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "6To7"));
            case 7:
                {
                    final SQLiteDatabase back = n;
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "7To8");
                    execSafely(back, MainTable.addColumnSix(), b);
                    execSafely(back, MainTable.addColumnSeven(), b);
                    execSafely(back, MainTable.addColumnEight(), b);
                    // These two tables are emptied through DatabaseUtil directly, not through
                    // execSafely, after the new main-table columns are added.
                    DatabaseUtil.clearTable(back, "sd1834364536047");
                    DatabaseUtil.clearTable(back, "sd183436453618504035");
                }
            case 8:
                execSafely(n, ExceptionTable.createTable(), ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "8To9"));
            case 9:
                execSafely(n, MainTable.addColumnNine(), ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "9To10"));
            case 10:
                {
                    final SQLiteDatabase back = n;
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "10To11");
                    execSafely(back, MainTable.addColumnTen(), b);
                    execSafely(back, MainTable.addColumnEleven(), b);
                }
            case 11:
                {
                    final SQLiteDatabase back = n;
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "11To12");
                    execSafely(back, MainTable.addColumnTwelve(), b);
                    execSafely(back, MainTable.addColumnThirteen(), b);
                }
            case 12:
                //-- 13 --//
                upgradeTo13(n);

            // Versions 13 and 14 share one step, which logs under the label 13To15.
            case 13:
            case 14:
                //-- 15 --//
                {
                    final SQLiteDatabase back = n;
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "13To15");
                    execSafely(back, RecordTable.createTable(), b);
                    // Each table is emptied only when its column is missing, so a repeated run
                    // finds the column and keeps the rows.
                    clearAndAddColumnIfMissing(back, b, "sd183542047232343936", "sd3440515683", ApTable.addDefaultColumn());
                    clearAndAddColumnIfMissing(back, b, "sd18354214336232343936", "sd3440515683", BssidTable.addDefaultColumn());
                    clearAndAddColumnIfMissing(back, b, "sd183542236434336232343936", "sd3440515683", CellTable.addDefaultColumn());
                    clearAndAddColumnIfMissing(back, b, "sd183542536453436232343936", "sd3440515683", PointsIndexTable.addDefaultColumn());
                    // The cell table gets a second column here; the check is made per column, so
                    // this call clears the table only if this particular column is absent.
                    clearAndAddColumnIfMissing(back, b, "sd183542236434336232343936", "sd474640", CellTable.addColumn());
                    execSafely(back, SsidTable.createTable(), b);
                    execSafely(back, SessionTable.createTable(), b);
                    // The indexes run last, after the ssid, session and record tables and the new
                    // columns exist.
                    createAllIndexes(back, b);
                }
            case 15:
                //-- 16 --//
                clearAndAddColumnIfMissing(n, ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "15to16"), "sd183542181883232343936", "sd5440433534324935", SsidTable.addColumn());

            case 16:
                //-- 17 --//
                upgradeTo17(n);

            case 17:
                //-- 18 --//
                {
                    final SQLiteDatabase back = n;
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "17To18");
                    SdkLog.logMessage(b);
                    clearAndAddColumnIfMissing(back, b, "sd18354214336232343936", "sd4932514046", BssidTable.addColumn());
                    clearAndAddColumnIfMissing(back, b, "sd18354214336232343936bak", "sd4932514046", BssidTable.addColumnBackup());
                    execSafely(back, BeaconTable.createTable(), b);
                    execSafely(back, BeaconTable.createIndex(), b);
                    execSafely(back, BeaconTable.createBackupTable(), b);
                }
            case 18:
                //-- 19 --//
                {
                    final SQLiteDatabase back = n;
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "18To19");
                    SdkLog.logMessage(b);
                    // clearTable is false, so existing rows are kept while the column is added.
                    addColumnIfMissing(back, b, "sd183542536453436232343936", "sd1234", PointsIndexTable.addColumn(), false);
                    addColumnIfMissing(back, b, "sd183542536453436232343936bak", "sd1234", PointsIndexTable.addColumnBackup(), false);
                }
            case 19:
                upgradeTo20(n);

            case 20:
                upgradeTo21(n);

            case 21:
                upgradeTo22(n);

            case 22:
                {
                    // Every upgrade passes through this case, since each earlier case falls into
                    // it. The national cache is cleared in memory, and the stored rows whose
                    // column holds 1 and then 2 are deleted.
                    SdkLog.logMessage("onUpgrade so delete national cache");
                    NationalCache.getInstance().clearSignal();
                    DatabaseUtil.deleteByColumn(n, "sd1835421332514046453243232343936", "sd373645343623234393619564736", 1);
                    NationalCache.getInstance().clearPage();
                    DatabaseUtil.deleteByColumn(n, "sd1835421332514046453243232343936", "sd373645343623234393619564736", 2);
                    final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "22To23");
                    SdkLog.logMessage(b);
                    // The points table comes from upgradeTo22, which older versions reach just
                    // before this by fall-through.
                    execSafely(n, PointsTable.addColumn(), b);
                    break;
                }

            default:
                break;
        }
        SdkLog.logResource(R.string.geek_sdk_log_880);
    }

    /**
     * Called from onCreate and from onUpgrade case 20. The tables come before their indexes, and
     * the name checks let a repeated run skip indexes that already exist.
     */
    private static void upgradeTo21(final SQLiteDatabase n) {
        final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "20To21");
        SdkLog.logMessage(b);
        execSafely(n, AssistApIndexTable.createTable(), b);
        execSafely(n, AssistCellIndexTable.createTable(), b);
        createIndexIfAbsent(n, b, "assist_ap_index", AssistApIndexTable.createIndex());
        createIndexIfAbsent(n, b, "assist_cell_index", AssistCellIndexTable.createIndex());
    }

    /**
     * Shared by onCreate and onUpgrade case 21; the table is created before its index.
     */
    private static void upgradeTo22(final SQLiteDatabase n) {
        final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "21To22");
        SdkLog.logMessage(b);
        execSafely(n, PointsTable.createTable(), b);
        createIndexIfAbsent(n, b, "pointsIndex", PointsTable.createIndex());
    }

    /**
     * Both columns go on the exception table, which is emptied before each missing column is
     * added. After the first add, the table is already empty for the second.
     */
    private static void upgradeTo20(final SQLiteDatabase n) {
        final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "19To20");
        SdkLog.logMessage(b);
        execSafely(n, UploadTable.createTable(), b);
        addColumnIfMissing(n, b, "sd455343647514046451932334336", "sd3446524551", ExceptionTable.addColumn(), true);
        addColumnIfMissing(n, b, "sd455343647514046451932334336", "sd3932503934463536", ExceptionTable.addColumnSecond(), true);
    }

    /**
     * The column check lets a step run again, from onCreate or a repeated upgrade, without a
     * duplicate-column error. With clearTable true the table is emptied before the statement runs.
     */
    private static void addColumnIfMissing(final SQLiteDatabase database, final String name, final String table, final String column, final String sql, final boolean clearTable) {
        // Example: when the column already exists nothing runs and the rows are kept, whatever
        // clearTable says.
        if (!DatabaseUtil.columnExists(database, table, column)) {
            if (clearTable) {
                DatabaseUtil.clearTable(database, table);
            }
            execSafely(database, sql, name);
        }
    }

    /**
     * This always passes true, so the table is emptied whenever the column is missing.
     */
    private static void clearAndAddColumnIfMissing(final SQLiteDatabase database, final String name, final String table, final String column, final String sql) {
        addColumnIfMissing(database, name, table, column, sql, true);
    }

    /**
     * Creates the four backup tables; onCreate calls it after the index step, and onUpgrade calls
     * it in case 16.
     */
    private static void upgradeTo17(final SQLiteDatabase n) {
        final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "16To17");
        execSafely(n, ApTable.createBackupTable(), b);
        execSafely(n, CellTable.createBackupTable(), b);
        execSafely(n, PointsIndexTable.createBackupTable(), b);
        execSafely(n, BssidTable.createBackupTable(), b);
    }

    /**
     * Any Exception is caught, so the caller goes on with its next statement. Inside onCreate or
     * onUpgrade, the surrounding transaction still commits and the new version is recorded, so the
     * failed statement is not retried on a later open.
     */
    private static void execSafely(final SQLiteDatabase database, final String sql, final String name) {
        try {
            database.execSQL(sql);
        } catch (final Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_883, new Object[]{name, Log.getStackTraceString(e)});
        }
    }

    /**
     * The names checked here have to match those in each createIndex statement, or the check
     * cannot skip an index that already exists.
     */
    private static void createAllIndexes(final SQLiteDatabase n, final String name) {
        createIndexIfAbsent(n, name, "ssidIndex", SsidTable.createIndex());
        createIndexIfAbsent(n, name, "cellIndex", CellTable.createIndex());
        createIndexIfAbsent(n, name, "pointsIndex", PointsIndexTable.createIndex());
        createIndexIfAbsent(n, name, "bssidIndex", BssidTable.createIndex());
    }

    /**
     * The index is looked up by name first, so calling this from both onCreate and the upgrade
     * steps runs the statement at most once.
     */
    private static void createIndexIfAbsent(final SQLiteDatabase database, final String name, final String idx, final String sql) {
        if (!DatabaseUtil.indexExists(database, idx)) {
            execSafely(database, sql, name);
        }
    }

    /**
     * Creates the AP, points index, cell and bssid tables. It runs before the indexes both in
     * onCreate and when case 12 falls into case 13.
     */
    private static void upgradeTo13(final SQLiteDatabase n) {
        final String b = ResourceStrings.getFormattedString(GeekManager.getInstance().context, R.string.geek_sdk_log_882, "12To13");
        execSafely(n, ApTable.createMainTable(), b);
        execSafely(n, ApTable.createApIndex(), b);
        execSafely(n, PointsIndexTable.createTable(), b);
        execSafely(n, CellTable.createTable(), b);
        execSafely(n, BssidTable.createTable(), b);
    }

    /**
     * Locks the class object, the same lock getInstance uses to build the helper, and clears both
     * statics so the next getInstance opens a new connection.
     */
    public static synchronized void closeInstance() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
        instance = null;
    }
}
