/*
 * Static SQLite access for the SDK's local tables, built from insert, update, delete, query,
 * count, backup and restore helpers. Most methods get the shared database from DatabaseHelper,
 * check that it exists and usually that it is open, run one operation, and report failure as 0,
 * -1, false, null or an empty list rather than throwing. Bulk writers run their statements in one
 * transaction, set the volatile transacting flag before starting and clear it in finally;
 * releaseDatabaseIfIdle reads that flag before closing the helper. Scan records are stored through
 * CryptoUtils.encryptCbc, while keyword, signal, boundary, cell, event and history values use
 * encryptXor, so equality lookups encrypt the search value first. Geometry lookups pre-filter
 * boundary rows with a LIKE clause from buildRangeWhere, then test each polygon with FenceManager.
 */
package com.lorleza.geek.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.codec.measure.Measure;
import com.lorleza.geek.sdk.b.model.scan.ApInfo;
import com.lorleza.geek.sdk.b.model.scan.CellLocationEntry;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.event.EventRecord;
import com.lorleza.geek.sdk.location.CrashHandler;
import com.lorleza.geek.sdk.location.FenceManager;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.model.Prediction;
import com.lorleza.geek.sdk.model.StoredScanRecord;
import com.lorleza.geek.sdk.model.WifiIdentity;
import com.lorleza.geek.sdk.model.WifiRecord;
import com.lorleza.geek.sdk.payload.ApCacheParser;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.StringDecoder;
import com.lorleza.geek.sdk.tracker.LocationTracker;

import java.io.Closeable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DatabaseUtil {

    /**
     * Public constant produced once at class-load time by StringDecoder.unscrambleString from the
     * fixed byte array; its text exists only at run time.
     */
    public static final String hiddenLabel = StringDecoder.unscrambleString(new byte[]{-71, 54, 58, 54, 48, -91, -82, -77, -78,
            -70, -80, 61, 62, -69, -42});

    // Set while a bulk write runs, so the database is not released in the middle of it.
    private static volatile boolean transacting = false;

    /**
     * Deletes scan-record rows pairwise: the i-th timestamp goes with the i-th key, and a row also
     * matches when its key column is null. The loop runs over timestamps.size() and reads keys by
     * the same index, so keys must be at least as long; a shorter list makes keys.get throw, which
     * is caught and yields false. All deletes share one transaction, and true means it committed
     * even when some pairs matched no row. Each pair logs whether it removed anything.
     */
    public static synchronized boolean deleteEntries(List<Long> timestamps, List<String> keys) {
        SQLiteDatabase database;
        if (timestamps != null && !timestamps.isEmpty() && keys != null && !keys.isEmpty()
                && DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            // The key is compared exactly as passed; insertRecord writes keys through encryptCbc,
            // so a match needs the stored form, such as the one findStoredKey returns or
            // queryRecentRecords reports under KEY_POI_RAW.
            String where = "sd49363446493519404436 = ? and (sd474640 = ? or sd474640 is null)";
            try {
                database.beginTransaction();
                int size = timestamps.size();
                for (int i = 0; i < size; i++) {
                    long timestamp = timestamps.get(i).longValue();
                    String key = keys.get(i);
                    // delete returns the number of rows removed, so zero selects the second log
                    // message, which reports a pair that matched nothing.
                    if (database.delete("sd1834364536114638", where, new String[]{String.valueOf(timestamp), key}) != 0) {
                        AuxLog.logResourceFormatted(R.string.geek_sdk_log_743, Long.valueOf(timestamp), key);
                    } else {
                        AuxLog.logResourceFormatted(R.string.geek_sdk_log_744, Long.valueOf(timestamp), key);
                    }
                }
                // Marking the transaction successful before returning lets the endTransaction in
                // finally commit every delete; an exception skips this line, so the same
                // endTransaction rolls them all back.
                database.setTransactionSuccessful();
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
        return false;
    }

    /**
     * Writes one StoredScanRecord as a new scan-record row, passing every value through
     * encryptCbc. Empty optional strings are skipped, and several numeric-looking ones also when
     * they equal "0", leaving those columns null; int fields are skipped when 0. Returns the new
     * row id, or 0 when the record is null, the database is missing or closed, or the insert
     * throws. The closing log line carries a flag telling an attempted but failed insert apart
     * from a success.
     */
    public static synchronized long insertRecord(StoredScanRecord record) {
        long rowId = 0L;
        boolean inserted = false;
        SQLiteDatabase database;
        if (record != null && DatabaseHelper.getInstance() != null
                && (database = DatabaseHelper.getDatabase()) != null && database.isOpen()) {
            try {
                ContentValues values = new ContentValues();
                JSONArray apArray;
                String apText;
                // The AP list is stored as its JSON text; an empty serialisation is left out
                // rather than written as an empty value.
                if ((apArray = record.apArray) != null && !TextUtils.isEmpty(apText = apArray.toString())) {
                    values.put("sd324711405051", CryptoUtils.encryptCbc(apText));
                }
                String cityCode;
                // A value of "0" is treated like an empty one and not stored, so
                // queryRecentRecords later omits the key instead of reporting 0.
                if (!TextUtils.isEmpty(cityCode = record.cityCode) && !"0".equals(cityCode)) {
                    values.put("sd364551364919404436", CryptoUtils.encryptCbc(cityCode));
                }
                String districtCode;
                if (!TextUtils.isEmpty(districtCode = record.districtCode) && !"0".equals(districtCode)) {
                    values.put("sd50513256185132495119404436", CryptoUtils.encryptCbc(districtCode));
                }
                String timestamp;
                if (!TextUtils.isEmpty(timestamp = record.timestamp) && !"0".equals(timestamp)) {
                    // The timestamp is stored twice: encrypted for export and as a plain long in
                    // the column that deleteEntries, findStoredKey, queryRecentRecords and
                    // deleteOutdatedScans filter and sort on. A non-numeric timestamp makes
                    // Long.valueOf throw, which aborts the whole insert and returns 0.
                    values.put("sd505132564453519404436", CryptoUtils.encryptCbc(timestamp));
                    values.put("sd49363446493519404436", Long.valueOf(timestamp));
                }
                // The device id is written without the empty check the optional fields get.
                values.put("sd49364852365051835", CryptoUtils.encryptCbc(record.deviceId));
                String version;
                if (!TextUtils.isEmpty(version = record.version) && !"0".equals(version)) {
                    values.put("sd34463536", CryptoUtils.encryptCbc(version));
                }
                // Booleans become encrypted "1" or "0" strings; queryRecentRecords turns them back
                // into integers with Integer.valueOf.
                values.put("sd3446454536345132334336", CryptoUtils.encryptCbc(record.isSampled ? "1" : "0"));
                values.put("sd344645453634513635183436453622403740", CryptoUtils.encryptCbc(record.isMoving ? "1" : "0"));
                String speed;
                if (!TextUtils.isEmpty(speed = record.speed)) {
                    values.put("sd5034364536204943", CryptoUtils.encryptCbc(speed));
                }
                String accuracy;
                if (!TextUtils.isEmpty(accuracy = record.accuracy)) {
                    values.put("sd45365154464942246454536345119564736", CryptoUtils.encryptCbc(accuracy));
                }
                String extra;
                if (!TextUtils.isEmpty(extra = record.extra)) {
                    values.put("sd344645453634513635224037408453746", CryptoUtils.encryptCbc(extra));
                }
                int sensorType;
                // Zero counts as absent, so a sensor type of 0 cannot be stored and reads back as
                // a missing key.
                if ((sensorType = record.sensorType) != 0) {
                    values.put("sd49524512463536", CryptoUtils.encryptCbc(String.valueOf(sensorType)));
                }
                int signalLevel;
                if ((signalLevel = record.signalLevel) != 0) {
                    values.put("sd36455136491839464719564736", CryptoUtils.encryptCbc(String.valueOf(signalLevel)));
                }
                String tagName;
                if (!TextUtils.isEmpty(tagName = record.tagName)) {
                    values.put("sd44365050323836", CryptoUtils.encryptCbc(tagName));
                }
                String category;
                if (!TextUtils.isEmpty(category = record.category)) {
                    values.put("sd524943", CryptoUtils.encryptCbc(category));
                }
                String key;
                if (!TextUtils.isEmpty(key = record.key)) {
                    values.put("sd474640", CryptoUtils.encryptCbc(key));
                }
                String deviceName;
                if (!TextUtils.isEmpty(deviceName = record.deviceName)) {
                    values.put("sd45324436", CryptoUtils.encryptCbc(deviceName));
                }
                String level;
                if (!TextUtils.isEmpty(level = record.level) && !"0".equals(level)) {
                    values.put("sd5051325152502463536", CryptoUtils.encryptCbc(level));
                }
                String source;
                if (!TextUtils.isEmpty(source = record.source)) {
                    values.put("sd4936504746455036835", CryptoUtils.encryptCbc(source));
                }
                String label;
                if (!TextUtils.isEmpty(label = record.label)) {
                    values.put("sd47324936455113324436", CryptoUtils.encryptCbc(label));
                }
                String ratio;
                if (!TextUtils.isEmpty(ratio = record.ratio) && !"0".equals(ratio)) {
                    values.put("sd473249364551835", CryptoUtils.encryptCbc(ratio));
                }
                String groupName;
                if (!TextUtils.isEmpty(groupName = record.groupName)) {
                    values.put("sd343251363846495613324436", CryptoUtils.encryptCbc(groupName));
                }
                String groupNum;
                if (!TextUtils.isEmpty(groupNum = record.groupNum) && !"0".equals(groupNum)) {
                    values.put("sd3432513638464956835", CryptoUtils.encryptCbc(groupNum));
                }
                String positionInfo;
                // The position string does not come from the record: LocationTracker is asked at
                // insert time with the current clock and Config.LOCATION_INTERVAL, so it reflects
                // when the row is written rather than record.timestamp.
                if (!TextUtils.isEmpty(positionInfo = LocationTracker.getInstance()
                        .getLocationString(System.currentTimeMillis(), Config.LOCATION_INTERVAL))) {
                    values.put("sd4346343251404645", CryptoUtils.encryptCbc(positionInfo));
                }
                String ratioKey;
                if (!TextUtils.isEmpty(ratioKey = record.ratioKey) && !"0".equals(ratioKey)) {
                    values.put("sd34405156835", CryptoUtils.encryptCbc(ratioKey));
                }
                String location;
                if (!TextUtils.isEmpty(location = record.location) && !"0".equals(location)) {
                    values.put("sd34434036455119404436", CryptoUtils.encryptCbc(location));
                }
                String eventType = record.eventType;
                int eventCount = record.eventCount;
                // Event type and count are stored as a pair: if the type is empty or the count is
                // 0, neither column is written.
                if (!TextUtils.isEmpty(eventType) && eventCount != 0) {
                    values.put("sd365336455119564736", CryptoUtils.encryptCbc(eventType));
                    values.put("sd3653364551835", CryptoUtils.encryptCbc(String.valueOf(eventCount)));
                }
                // insertOrThrow raises on a failed insert instead of returning -1, so every
                // failure reaches the catch, leaving inserted false and rowId 0.
                rowId = database.insertOrThrow("sd1834364536114638", null, values);
                inserted = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_745, new Object[]{Boolean.valueOf(inserted)});
        return rowId;
    }

    /**
     * Adds a row whose count/state column starts at 1 and is keyed by hashCode. updateCountByHash
     * and getExceptionCount find it by that hash. Returns 0 when the database is unavailable or the
     * insert fails.
     */
    public static long insertExceptionRecord(String threadName, String stackTrace, int hashCode) {
        long rowId = 0L;
        try {
            SQLiteDatabase database;
            if ((database = getOpenDatabase()) == null) {
                return 0L;
            }
            ContentValues values = new ContentValues();
            // The time goes in as an encrypted decimal string; queryAllExceptions decrypts it and
            // parses it back with Long.valueOf.
            values.put("sd51394936323513324436", CryptoUtils.encryptCbc(threadName));
            values.put("sd51404436", CryptoUtils.encryptCbc(String.valueOf(System.currentTimeMillis())));
            values.put("sd44365050323836", CryptoUtils.encryptCbc(stackTrace));
            // This is the column that queryAllExceptions reports as KEY_STATE and getExceptionCount
            // returns.
            values.put("sd3446524551", Integer.valueOf(1));
            // The hash is stored as a plain integer, unlike the encrypted text columns, so
            // updateCountByHash and getExceptionCount can match it with an ordinary equality bound
            // as a string.
            values.put("sd3932503934463536", Integer.valueOf(hashCode));
            rowId = database.insertOrThrow("sd455343647514046451932334336", null, values);
        } catch (Exception e) {
            // Any failure, including an unavailable database after the guard, ends here and leaves
            // rowId at 0.
            SdkLog.logMessage(new StringBuilder("插入异常表异常：").append(e.toString()).toString());
        }
        return rowId;
    }

    /**
     * Overwrites the count column of every exception row whose plain hash equals hashCode. Zero
     * matching rows is not an error, and no row is created. The method returns quietly when
     * getOpenDatabase yields null, and update errors are only logged.
     */
    public static void updateCountByHash(int hashCode, int count) {
        try {
            SQLiteDatabase database;
            if ((database = getOpenDatabase()) == null) {
                return;
            }
            SdkLog.logMessage(new StringBuilder("异常表更新：hashCode = ").append(hashCode).append(", count = ")
                    .append(count).toString());
            ContentValues values = new ContentValues();
            values.put("sd3446524551", Integer.valueOf(count));
            database.update("sd455343647514046451932334336", values, "sd3932503934463536 = ?",
                    new String[]{String.valueOf(hashCode)});
        } catch (Exception e) {
            SdkLog.logMessage(new StringBuilder("更新异常表异常:").append(e.toString()).toString());
        }
    }

    /**
     * Looks up the ssid among the keyword rows whose flag column sd5440433534324935 is 0;
     * queryCategoryGroups reads the rows where it is 1. The ssid is lower-cased, as
     * insertKeywordsFromJson lower-cases each keyword it binds. Only the first matching row is
     * used: its stored score text becomes identity.label, and ssid and bssid are copied back
     * unchanged, the bssid being used otherwise only for the log. Returns null when nothing
     * matches, the helper or database is missing, or anything throws; a null ssid throws at
     * toLowerCase inside the try and so also gives null.
     */
    public static synchronized WifiIdentity findLocationRecord(String ssid, String bssid) {
        WifiIdentity identity = null;
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            if ((cursor = database.query("sd183542181883232343936", new String[]{"sd50504035", "sd4932514046"},
                    "sd50504035 = ? AND sd5440433534324935 = 0", new String[]{ssid.toLowerCase()}, null, null,
                    null)) == null) {
                return null;
            }
            // moveToFirst both tests for a match and positions on the first row, so further
            // matching rows are ignored.
            if (cursor.moveToFirst()) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_731, new Object[]{ssid, bssid});
                identity = new WifiIdentity();
                identity.scanned = true;
                identity.label = cursor.getString(cursor.getColumnIndex("sd4932514046"));
                identity.ssid = ssid;
                identity.bssid = bssid;
            }
        } catch (Throwable e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739,
                    new Object[]{Constants.LABEL_KEYWORD, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return identity;
    }

    /**
     * Reads every keyword row with flag 1 and groups the keywords by their stored score text,
     * giving one Prediction per distinct text, with the text parsed as a double. Example: rows (a,
     * "0.5"), (b, "0.5"), (c, "0.8") give two predictions, 0.5 with [a, b] and 0.8 with [c], and
     * the log reports 3 keywords. Returns null when the helper, database or cursor is missing; an
     * exception such as an unparsable score is logged and the list built so far is returned.
     */
    public static List<Prediction> queryCategoryGroups() {
        Cursor cursor = null;
        List<Prediction> list = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            if ((cursor = database.query("sd183542181883232343936", new String[]{"sd50504035", "sd4932514046"},
                    "sd5440433534324935 = 1", null, null, null, null)) == null) {
                return null;
            }
            list = new ArrayList<>();
            // Groups are keyed by the raw score string, so "0.5" and "0.50" form separate
            // predictions even though both parse to the same double.
            Map<String, List<String>> groups = new ArrayMap<>();
            while (cursor.moveToNext()) {
                String score = cursor.getString(cursor.getColumnIndex("sd4932514046"));
                String keyword = cursor.getString(cursor.getColumnIndex("sd50504035"));
                List<String> keywords;
                if ((keywords = groups.get(score)) == null) {
                    keywords = new ArrayList<>();
                    keywords.add(keyword);
                    groups.put(score, keywords);
                } else {
                    keywords.add(keyword);
                }
            }
            // ArrayMap iterates in its own internal order, not in the cursor's order, so callers
            // get the predictions in no particular score order.
            for (Map.Entry<String, List<String>> entry : groups.entrySet()) {
                Prediction prediction = new Prediction();
                prediction.score = Double.parseDouble(entry.getKey());
                prediction.features = entry.getValue();
                list.add(prediction);
            }
            // The total counts keywords across all groups and is used only for the log line.
            int total = 0;
            for (Prediction prediction : list) {
                total += prediction.features.size();
            }
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_729, new Object[]{Integer.valueOf(total)});
        } catch (Throwable e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739,
                    new Object[]{"sd183542181883232343936", Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return list;
    }

    /**
     * Removes keyword rows listed in a JSON array of objects, each carrying a keyword array under
     * Constants.KEY_KEYWORDS. Each keyword is lower-cased, matching how insertKeywordsFromJson
     * stores them, and deleted by exact equality. Elements that are not objects, or that have no
     * keywords, are skipped. A null or empty array returns true without touching the database, and
     * a missing helper or database returns false. All deletes share one transaction, so an
     * exception undoes every deletion and returns false.
     */
    public static boolean deleteKeywordsByJson(JSONArray array) {
        if (array != null && array.length() != 0) {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                endTransactionSafely(database);
                transacting = false;
                return false;
            }
            try {
                // The flag is raised before the transaction begins so that releaseDatabaseIfIdle
                // will not close the helper while this batch runs.
                transacting = true;
                database.beginTransaction();
                String where = "sd50504035 = ?";
                // One argument array is reused for every delete, with only its single slot
                // rewritten per keyword.
                String[] whereArgs = new String[1];
                int length = array.length();
                int count = 0;
                for (int i = 0; i < length; i++) {
                    JSONObject object;
                    JSONArray keywords;
                    if ((object = array.optJSONObject(i)) != null
                            && (keywords = object.optJSONArray(Constants.KEY_KEYWORDS)) != null
                            && keywords.length() != 0) {
                        int keywordCount = keywords.length();
                        for (int j = 0; j < keywordCount; j++) {
                            whereArgs[0] = keywords.optString(j).toLowerCase();
                            database.delete("sd183542181883232343936", where, whereArgs);
                            // The count records delete calls, one per keyword, not rows removed; a
                            // keyword with no stored row still adds 1.
                            count++;
                        }
                    }
                }
                database.setTransactionSuccessful();
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_763,
                        new Object[]{"sd183542181883232343936", Integer.valueOf(count)});
            } catch (Throwable e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_764,
                        new Object[]{"sd183542181883232343936", Log.getStackTraceString(e)});
                return false;
            } finally {
                // finally ends the transaction and lowers the flag on every path, including the
                // early return from the catch.
                endTransactionSafely(database);
                transacting = false;
            }
            return true;
        }
        return true;
    }

    /**
     * Inserts one keyword row per non-empty keyword of each object in the array through the
     * statement from SsidTable.insertSql, binding the lower-cased keyword, the object's score as
     * text and a 0/1 wildcard flag. The statement is compiled once and rebound for each row. A
     * negative row id returns false at once; because setTransactionSuccessful has not run, finally
     * rolls back every row added so far. A null or empty array returns true, and source appears
     * only in the logs.
     */
    public static boolean insertKeywordsFromJson(String source, JSONArray array) {
        if (array != null && array.length() != 0) {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database = null;
            try {
                if ((database = DatabaseHelper.getDatabase()) == null) {
                    return false;
                }
                transacting = true;
                int length = array.length();
                int count = 0;
                SQLiteStatement statement = database.compileStatement(SsidTable.insertSql());
                database.beginTransaction();
                for (int i = 0; i < length; i++) {
                    JSONObject object;
                    JSONArray keywords;
                    int keywordCount;
                    if ((object = array.optJSONObject(i)) != null
                            && (keywords = object.optJSONArray(Constants.KEY_KEYWORDS)) != null
                            && (keywordCount = keywords.length()) != 0) {
                        // optDouble yields NaN when the score is absent or not numeric, and
                        // String.valueOf then stores the text "NaN", which Double.parseDouble in
                        // queryCategoryGroups accepts.
                        double score = object.optDouble(Constants.KEY_SCORE);
                        for (int j = 0; j < keywordCount; j++) {
                            String keyword;
                            if (!TextUtils.isEmpty(keyword = keywords.optString(j))) {
                                // The flag is 1 when the keyword holds a ? or * character: "shop*"
                                // gives 1 and "home" gives 0.
                                boolean wildcard = keyword.contains("?") || keyword.contains("*");
                                statement.bindString(1, keyword.toLowerCase());
                                statement.bindString(2, String.valueOf(score));
                                statement.bindLong(3, wildcard ? 1L : 0L);
                                // executeInsert returns -1 when the row could not be inserted,
                                // which the negative test below catches.
                                long rowId = statement.executeInsert();
                                count++;
                                if (rowId < 0L) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                database.setTransactionSuccessful();
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_747,
                        new Object[]{Constants.LABEL_KEYWORD, source, Integer.valueOf(count)});
            } catch (Throwable e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_746,
                        new Object[]{Constants.LABEL_KEYWORD, source, Log.getStackTraceString(e)});
                return false;
            } finally {
                endTransactionSafely(database);
                transacting = false;
            }
            return true;
        }
        return true;
    }

    /**
     * Ends the transaction only when the database reports one pending on this thread, so finally
     * blocks can call it even when beginTransaction never ran. A null database does nothing, and
     * an exception from endTransaction is printed rather than rethrown.
     */
    private static void endTransactionSafely(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        try {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one boundary row per JSON object through PointsIndexTable.insertSql, binding the
     * boundary array as JSON text, the XOR-encrypted area name, the type and, when present, the id
     * list JSON. Every object must carry a boundary array: one without it makes
     * boundary.toString() throw, and the whole batch rolls back and returns false. A negative row
     * id likewise returns false with a rollback. Elements that are not objects are skipped.
     */
    public static boolean insertBoundaries(JSONArray array, int type, String source) {
        if (DatabaseHelper.getInstance() == null) {
            return false;
        }
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return false;
        }
        transacting = true;
        long count = 0L;
        int length = array.length();
        SQLiteStatement statement = database.compileStatement(PointsIndexTable.insertSql());
        try {
            database.beginTransaction();
            for (int i = 0; i < length; i++) {
                JSONObject object;
                if ((object = array.optJSONObject(i)) != null) {
                    JSONArray boundary = object.optJSONArray("boundary");
                    JSONArray ids = object.optJSONArray(Constants.KEY_ID_LIST);
                    // Bindings are cleared before each row so that an id list bound for an earlier
                    // object does not stay on parameter 4 for an object that has none.
                    statement.clearBindings();
                    statement.bindString(1, boundary.toString());
                    statement.bindString(2, CryptoUtils.encryptXor(object.optString(Constants.KEY_AREA_NAME)));
                    statement.bindLong(3, type);
                    if (ids != null) {
                        statement.bindString(4, ids.toString());
                    }
                    long rowId = statement.executeInsert();
                    count += 1L;
                    if (rowId < 0L) {
                        return false;
                    }
                }
            }
            database.setTransactionSuccessful();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_747,
                    new Object[]{Constants.LABEL_POLYGON, source, Long.valueOf(count)});
        } catch (Throwable e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_746,
                    new Object[]{Constants.LABEL_POLYGON, source, Log.getStackTraceString(e)});
            return false;
        } finally {
            endTransactionSafely(database);
            transacting = false;
        }
        return true;
    }

    /**
     * Same batch shape as insertBoundaries but through PointsTable.insertSql: objects without a
     * boundary array are skipped rather than failing, and the area name is bound in plain text.
     * Types 1 and 2 only pick the log label; any other type still inserts, with a null label in
     * the logs. subType is bound only for type 2, so for other types parameter 4 stays null after
     * clearBindings. countBoundaryByTypeAndValue applies the same split, with an optional sub-type
     * for type 2.
     */
    public static boolean insertBoundaryRecords(JSONArray array, int type, String source, int subType) {
        DatabaseHelper.getInstance();
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return false;
        }
        String label = null;
        if (type == 1) {
            label = Constants.LABEL_BOUNDARY_ONE;
        } else if (type == 2) {
            label = Constants.LABEL_BOUNDARY_TWO;
        }
        transacting = true;
        long count = 0L;
        int length = array.length();
        SQLiteStatement statement = database.compileStatement(PointsTable.insertSql());
        try {
            database.beginTransaction();
            for (int i = 0; i < length; i++) {
                JSONObject object;
                if ((object = array.optJSONObject(i)) != null) {
                    JSONArray boundary = object.optJSONArray("boundary");
                    JSONArray ids = object.optJSONArray(Constants.KEY_ID_LIST);
                    if (boundary != null) {
                        statement.clearBindings();
                        statement.bindString(1, boundary.toString());
                        statement.bindString(2, object.optString(Constants.KEY_AREA_NAME));
                        statement.bindLong(3, type);
                        // Only type 2 rows get a sub-type, matching countBoundaryByTypeAndValue,
                        // which filters by sub-type only when type is 2.
                        if (type == 2) {
                            statement.bindLong(4, subType);
                        }
                        if (ids != null) {
                            statement.bindString(5, ids.toString());
                        }
                        long rowId = statement.executeInsert();
                        count += 1L;
                        if (rowId < 0L) {
                            return false;
                        }
                    }
                }
            }
            database.setTransactionSuccessful();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_747, new Object[]{label, source, Long.valueOf(count)});
        } catch (Throwable e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_746, new Object[]{label, source, e.toString()});
            return false;
        } finally {
            endTransactionSafely(database);
            transacting = false;
        }
        return true;
    }

    /**
     * The ssid is encrypted before storing. deleteCellPairs and queryNameByKey find these rows
     * by encrypting the same input and comparing with "=". Those lookups rely on
     * CryptoUtils.encrypt giving the same output for the same input. An empty list returns true.
     */
    public static boolean insertCellPairs(List<ApCacheParser.ApListResult.ApNamePair> list, int type) {
        if (list != null && list.size() != 0) {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            transacting = true;
            SQLiteStatement statement = database.compileStatement(CellTable.insertSql());
            try {
                int count = 0;
                database.beginTransaction();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ApCacheParser.ApListResult.ApNamePair pair = list.get(i);
                    // The ssid is XOR-encrypted while the bssid on parameter 3 is bound unchanged.
                    statement.bindString(1, CryptoUtils.encryptXor(pair.ssid));
                    statement.bindLong(2, type);
                    statement.bindString(3, pair.bssid);
                    long rowId = statement.executeInsert();
                    count++;
                    // A negative id leaves the transaction unmarked, so the finally block rolls
                    // back every pair inserted so far.
                    if (rowId < 0L) {
                        return false;
                    }
                }
                database.setTransactionSuccessful();
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_747,
                        new Object[]{Constants.LABEL_CELL, "", Integer.valueOf(count)});
                return true;
            } catch (Exception e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_746,
                        new Object[]{Constants.LABEL_CELL, "", Log.getStackTraceString(e)});
                return false;
            } finally {
                endTransactionSafely(database);
                transacting = false;
            }
        }
        return true;
    }

    /**
     * Inserts cell entries through the same CellTable statement as insertCellPairs, but binds the
     * cell id and location code exactly as given, without encryption. A type of 0, or a null or
     * empty list, returns true without writing. The result is true only when count equals
     * list.size(), meaning every entry went in and the transaction committed.
     */
    public static boolean insertCellEntries(List<CellLocationEntry> list, int type) {
        if (list != null && !list.isEmpty() && type != 0) {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            SQLiteStatement statement = database.compileStatement(CellTable.insertSql());
            int count = 0;
            try {
                transacting = true;
                database.beginTransaction();
                for (int i = 0; i < list.size(); i++) {
                    CellLocationEntry cell = list.get(i);
                    statement.bindString(1, cell.cellId);
                    statement.bindLong(2, type);
                    statement.bindString(3, cell.locationCode);
                    // Turning a -1 into an exception sends it down the single catch path, which
                    // resets count to 0, reports to CrashHandler and leaves the transaction to
                    // roll back; bindString also rejects a null field, which takes the same path.
                    if (statement.executeInsert() == -1L) {
                        throw new Exception(DeviceInfo.getStringOrError(R.string.geek_sdk_log_1030, new Object[0]));
                    }
                    count++;
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                count = 0;
                CrashHandler.getInstance().reportException(e);
            } finally {
                endTransactionSafely(database);
                transacting = false;
            }
            return count == list.size();
        }
        return true;
    }

    /**
     * Stores one EventRecord, XOR-encrypting the message, record id, extra and relevant-list JSON
     * while keeping the timestamp and the 0/1 pending flag as plain numbers, so that
     * queryPendingEvents and deleteExpiredEvents can compare them in SQL. An empty message or
     * extra, or a null relevant list, leaves its column null. The row id from insert is discarded,
     * and any failure is only printed.
     */
    public static void insertEventRecord(EventRecord record) {
        if (record == null) {
            return;
        }
        try {
            SQLiteDatabase database;
            if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                    && database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("sd514044365051324447", Long.valueOf(record.timestamp));
                String message;
                if (!TextUtils.isEmpty(message = record.message)) {
                    values.put("sd474640", CryptoUtils.encryptXor(message));
                }
                // The record id is stored encrypted; updateEventPending finds the row again by
                // encrypting the same id, and queryEventsByKey decrypts this column when reading
                // it.
                values.put("sd3653364551835", CryptoUtils.encryptXor(record.recordId));
                String extra;
                if (!TextUtils.isEmpty(extra = record.extra)) {
                    values.put("sd365336455119564736", CryptoUtils.encryptXor(extra));
                }
                values.put("sd40502047434632353635183649533649", Integer.valueOf(record.pending ? 1 : 0));
                JSONArray relevantList;
                if ((relevantList = record.relevantList) != null) {
                    values.put("sd49364336533245343611405051", CryptoUtils.encryptXor(relevantList.toString()));
                }
                // insert, unlike insertOrThrow, reports failure by returning -1 instead of
                // throwing, and that result is not checked here.
                database.insert("sd1835421834364536453364551", null, values);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the pending flag on every event row whose encrypted record id equals
     * encryptXor(record.recordId), the same transform insertEventRecord applied. No matching row
     * means nothing changes and nothing is logged. A null record throws inside the try and is only
     * printed.
     */
    public static void updateEventPending(EventRecord record) {
        try {
            SQLiteDatabase database;
            if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                    && database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("sd40502047434632353635183649533649", Integer.valueOf(record.pending ? 1 : 0));
                database.update("sd1835421834364536453364551", values, "sd3653364551835 = ?",
                        new String[]{CryptoUtils.encryptXor(record.recordId)});
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds event rows whose encrypted message column equals encryptXor(key) and returns a
     * one-element array holding the decrypted record id of the newest one, ordered by the
     * timestamp column in descending order. The array is created only after a row is found, so the
     * result is either null or has exactly one element, never an empty array.
     */
    public static synchronized JSONArray queryEventsByKey(String key) {
        JSONArray array = null;
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            Cursor cursor = null;
            try {
                if ((cursor = database.query("sd1835421834364536453364551", new String[]{"sd3653364551835"},
                        "sd474640= ? ", new String[]{CryptoUtils.encryptXor(key)}, null, null,
                        "sd514044365051324447 desc")) != null && cursor.moveToFirst()) {
                    String value = cursor.getString(cursor.getColumnIndex("sd3653364551835"));
                    array = new JSONArray();
                    array.put(CryptoUtils.decryptXor(value));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DeviceInfo.closeQuietly(new Closeable[]{cursor});
            }
        }
        return array;
    }

    /**
     * Collects every event row whose pending column is 0, meaning record.pending was false when
     * written, and whose timestamp is strictly before the given time, oldest first. Each becomes a
     * JSON object of decrypted values; empty columns are left out and a zero timestamp is omitted.
     * The message column is reported under Constants.KEY_POI. Returns null when nothing matches or
     * the database is missing or closed; if a decrypt or put throws midway, the objects built so
     * far are returned.
     */
    public static synchronized JSONArray queryPendingEvents(long before) {
        JSONArray array = null;
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            Cursor cursor = null;
            try {
                if ((cursor = database.query("sd1835421834364536453364551", null,
                        "sd40502047434632353635183649533649= ? and sd514044365051324447 < ?",
                        new String[]{"0", String.valueOf(before)}, null, null, "sd514044365051324447 asc")) != null
                        && cursor.moveToFirst()) {
                    array = new JSONArray();
                    do {
                        JSONObject object = new JSONObject();
                        String eventType;
                        if (!TextUtils.isEmpty(eventType = cursor.getString(cursor.getColumnIndex("sd365336455119564736")))) {
                            object.put(Constants.KEY_EVENT_TYPE, CryptoUtils.decryptXor(eventType));
                        }
                        String eventCount;
                        if (!TextUtils.isEmpty(eventCount = cursor.getString(cursor.getColumnIndex("sd3653364551835")))) {
                            object.put(Constants.KEY_EVENT_COUNT, CryptoUtils.decryptXor(eventCount));
                        }
                        String poi;
                        if (!TextUtils.isEmpty(poi = cursor.getString(cursor.getColumnIndex("sd474640")))) {
                            object.put(Constants.KEY_POI, CryptoUtils.decryptXor(poi));
                        }
                        Long timestamp;
                        if ((timestamp = Long.valueOf(cursor.getLong(cursor.getColumnIndex("sd514044365051324447"))))
                                .longValue() != 0L) {
                            object.put("timestamp", timestamp);
                        }
                        String relevantList;
                        if (!TextUtils.isEmpty(relevantList = cursor.getString(cursor.getColumnIndex("sd49364336533245343611405051")))) {
                            object.put(Constants.KEY_RELEVANT_LIST, CryptoUtils.decryptXor(relevantList));
                        }
                        array.put(object);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return array;
    }

    /**
     * Each purge method logs a label and the type, then deletes every row of one table whose type
     * column sd3440515683 equals the type. Methods named with Backup use log string 742 instead of
     * 741 and target the bak copy of the table. A missing or closed database makes them do
     * nothing.
     */
    public static void purgeApType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_AP, Integer.valueOf(type)});
        deleteMatchingRows("sd183542047232343936", "sd3440515683", type);
    }

    public static void purgeApBackupType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_742, new Object[]{Constants.LABEL_AP, Integer.valueOf(type)});
        deleteMatchingRows("sd183542047232343936bak", "sd3440515683", type);
    }

    public static void purgeCellType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_CELL, Integer.valueOf(type)});
        deleteMatchingRows("sd183542236434336232343936", "sd3440515683", type);
    }

    public static void purgeAssistCellType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_AP_CELL, Integer.valueOf(type)});
        deleteMatchingRows("sd183542050504050512364343232343936", "sd3440515683", type);
    }

    public static void purgeAssistApType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_AP_GROUP, Integer.valueOf(type)});
        deleteMatchingRows("sd18354205050405051047232343936", "sd3440515683", type);
    }

    public static void purgeCellBackupType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_742, new Object[]{Constants.LABEL_CELL, Integer.valueOf(type)});
        deleteMatchingRows("sd183542236434336232343936bak", "sd3440515683", type);
    }

    public static void purgePointsIndexType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_POLYGON, Integer.valueOf(type)});
        deleteMatchingRows("sd183542536453436232343936", "sd3440515683", type);
    }

    public static void purgePointsIndexBackupType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_742, new Object[]{Constants.LABEL_POLYGON, Integer.valueOf(type)});
        deleteMatchingRows("sd183542536453436232343936bak", "sd3440515683", type);
    }

    public static void purgeBssidType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_BSSID, Integer.valueOf(type)});
        deleteMatchingRows("sd18354214336232343936", "sd3440515683", type);
    }

    public static void purgeBssidBackupType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_742, new Object[]{Constants.LABEL_BSSID, Integer.valueOf(type)});
        deleteMatchingRows("sd18354214336232343936bak", "sd3440515683", type);
    }

    public static void purgeBeaconType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_DEVICE, Integer.valueOf(type)});
        deleteMatchingRows("sd18354213632344645232343936", "sd3440515683", type);
    }

    /**
     * Clears the same two tables as purgeAssistApType and purgeAssistCellType together, under a
     * single log line.
     */
    public static void purgeAssistIndexType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_741, new Object[]{Constants.LABEL_AP_GROUP_ALL, Integer.valueOf(type)});
        deleteMatchingRows("sd18354205050405051047232343936", "sd3440515683", type);
        deleteMatchingRows("sd183542050504050512364343232343936", "sd3440515683", type);
    }

    public static void purgeBeaconBackupType(int type) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_742, new Object[]{Constants.LABEL_DEVICE, Integer.valueOf(type)});
        deleteMatchingRows("sd18354213632344645232343936bak", "sd3440515683", type);
    }

    /**
     * Guards on a present and open database and otherwise does nothing; the delete and any failure
     * are logged by deleteWhere. deleteRows below is the public twin.
     */
    private static void deleteMatchingRows(String table, String column, int value) {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            deleteByColumn(database, table, column, value);
        }
    }

    /**
     * Public form of the same guarded delete for any table and column; the names are concatenated
     * into the SQL and only the value is bound.
     */
    public static void deleteRows(String table, String column, int value) {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            deleteByColumn(database, table, column, value);
        }
    }

    /**
     * Deletes rows where both integer columns match. Example: (t, a, b, 3, 7) runs a delete on t
     * with "a = ? and b = ?" and arguments ["3", "7"].
     */
    public static void deleteByTwoColumns(String table, String firstColumn, String secondColumn, int firstValue,
            int secondValue) {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            deleteWhere(database, table, firstColumn + " = ? and " + secondColumn + " = ?",
                    new String[]{String.valueOf(firstValue), String.valueOf(secondValue)});
        }
    }

    /**
     * Shared delete used by the guarded helpers: logs the number of rows removed on success, or
     * the table name with the exception text on failure, catching any Exception rather than
     * passing it on.
     */
    private static void deleteWhere(SQLiteDatabase database, String table, String where, String... whereArgs) {
        try {
            int deleted = database.delete(table, where, whereArgs);
            SdkLog.logMessage(new StringBuilder("delete : ").append(deleted).toString());
        } catch (Exception e) {
            SdkLog.logMessage(new StringBuilder("deleteData#删除[").append(table)
                    .append("]数据异常：").append(e.toString()).toString());
        }
    }

    /**
     * Takes an already opened database and does no open check of its own, unlike deleteRows and
     * deleteMatchingRows.
     */
    public static void deleteByColumn(SQLiteDatabase database, String table, String column, int value) {
        deleteWhere(database, table, column + " = ?", new String[]{String.valueOf(value)});
    }

    /**
     * Keeps only rows of the given type: it removes rows of every other type and also rows whose
     * type is null, because a plain != comparison is never true for NULL in SQL. Unlike
     * deleteWhere, an exception from delete reaches the caller.
     */
    private static void deleteOtherType(String table, String column, int value) {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            database.delete(table, column + " != ? OR " + column + " IS NULL", new String[]{String.valueOf(value)});
        }
    }

    /**
     * The keepOnly methods apply deleteOtherType to one table each, leaving only rows of the given
     * type.
     */
    public static void keepOnlyApType(int type) {
        deleteOtherType("sd183542047232343936", "sd3440515683", type);
    }

    public static void keepOnlyCellType(int type) {
        deleteOtherType("sd183542236434336232343936", "sd3440515683", type);
    }

    public static void keepOnlyPointsIndexType(int type) {
        deleteOtherType("sd183542536453436232343936", "sd3440515683", type);
    }

    public static void keepOnlyBssidType(int type) {
        deleteOtherType("sd18354214336232343936", "sd3440515683", type);
    }

    public static void keepOnlyBeaconType(int type) {
        deleteOtherType("sd18354213632344645232343936", "sd3440515683", type);
    }

    /**
     * Removes event rows whose plain timestamp is strictly below before; a row exactly at before
     * survives. Failures are logged with the event label.
     */
    public static synchronized void deleteExpiredEvents(long before) {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            try {
                database.delete("sd1835421834364536453364551", "sd514044365051324447 < ?",
                        new String[]{String.valueOf(before)});
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_765, new Object[]{Constants.LABEL_EVENT});
            } catch (Throwable e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_766,
                        new Object[]{Constants.LABEL_EVENT, Log.getStackTraceString(e)});
            }
        }
    }

    /**
     * The cutoff is now minus Config.HISTORY_RETENTION. Example: now 10000 with a retention of
     * 3000 removes rows whose time is below 7000. queryRecordsAfter returns rows above the same
     * cutoff, so a row exactly at it is neither deleted nor returned.
     */
    public static synchronized void deleteExpiredTimestamps(long now) {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            try {
                database.delete("sd5034364536232343936", "sd34434036455119404436 < ?",
                        new String[]{String.valueOf(now - Config.HISTORY_RETENTION)});
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_765, new Object[]{Constants.LABEL_HISTORY});
            } catch (Throwable e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_766,
                        new Object[]{Constants.LABEL_HISTORY, Log.getStackTraceString(e)});
            }
        }
    }

    /**
     * Shared body of insertWifiRecords and insertBluetoothRecords. For each object it reads the
     * score and the Constants.KEY_SIGNALS array, then inserts one row per non-empty signal with
     * the XOR-encrypted lower-cased signal, the type and the score as a double. Each array element
     * must be an object: a non-object makes optJSONObject return null, the next call throws, and
     * the batch rolls back. The whole array is one transaction, so a negative row id or any
     * exception returns false with nothing kept.
     */
    private static boolean insertSignalRows(JSONArray array, int type, String sql, String label, boolean keepColons,
            String source) {
        if (DatabaseHelper.getInstance() == null) {
            return false;
        }
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return false;
        }
        transacting = true;
        int count = 0;
        int length = array.length();
        SQLiteStatement statement = database.compileStatement(sql);
        try {
            database.beginTransaction();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                double score = object.optDouble(Constants.KEY_SCORE);
                JSONArray signals;
                if ((signals = object.optJSONArray(Constants.KEY_SIGNALS)) != null) {
                    int signalCount = signals.length();
                    for (int j = 0; j < signalCount; j++) {
                        String signal;
                        if (!TextUtils.isEmpty(signal = signals.optString(j))) {
                            // With keepColons false every ':' is removed before lower-casing, so
                            // "AA:BB:CC" is stored as the encryption of "aabbcc"; with it true the
                            // colons stay.
                            if (!keepColons) {
                                signal = signal.replace(":", "");
                            }
                            statement.bindString(1, CryptoUtils.encryptXor(signal.toLowerCase()));
                            statement.bindLong(2, type);
                            statement.bindDouble(3, score);
                            long rowId = statement.executeInsert();
                            count++;
                            if (rowId < 0L) {
                                return false;
                            }
                        }
                    }
                }
            }
            database.setTransactionSuccessful();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_747, new Object[]{label, source, Integer.valueOf(count)});
        } catch (Throwable e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_746, new Object[]{label, source, Log.getStackTraceString(e)});
            return false;
        } finally {
            endTransactionSafely(database);
            transacting = false;
        }
        return true;
    }

    /**
     * Wi-Fi identifiers lose their colons before storage, so lookups against this table must strip
     * them the same way.
     */
    public static boolean insertWifiRecords(JSONArray array, int type, String source) {
        return insertSignalRows(array, type, BssidTable.insertSql(), Constants.LABEL_BSSID, false, source);
    }

    /**
     * Bluetooth identifiers keep their colons, unlike the Wi-Fi variant.
     */
    public static boolean insertBluetoothRecords(JSONArray array, int type, String source) {
        return insertSignalRows(array, type, BeaconTable.insertSql(), Constants.LABEL_DEVICE, true, source);
    }

    /**
     * Runs a query returning all columns and hands only the first row to mapper. Returns null when
     * the helper or database is missing or closed, nothing matches, or anything throws. The cursor
     * is closed in finally after mapper returns, so mapper has to copy out what it needs rather
     * than keep the cursor.
     */
    private static <T> T queryOne(String table, String where, String[] whereArgs, CursorMapper<T> mapper) {
        if (DatabaseHelper.getInstance() == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            if (!database.isOpen()) {
                return null;
            }
            if ((cursor = database.query(table, null, where, whereArgs, null, null, null, null)) == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            return mapper.map(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return null;
    }

    /**
     * Reads the score column of the current row. An empty or null value also gives 1.0, so a
     * caller cannot tell a missing score from a stored 1.0. Example: "0.35" gives 0.35.
     */
    @NonNull
    private static Measure readAreaScore(Cursor cursor) {
        Measure measure = new Measure();
        String value;
        if (TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd4932514046")))) {
            measure.amount = 1.0;
        } else {
            double amount = 1.0;
            try {
                amount = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                // an unparsable score falls back to 1.0
            }
            measure.amount = amount;
        }
        return measure;
    }

    /**
     * The mac is compared exactly as passed, without encryption or case change; null comes back
     * when no row matches.
     */
    public static Measure findScoreByMac(String mac) {
        return queryOne("sd18354213632344645232343936", "sd333632344645 = ?", new String[]{mac},
                new CursorMapper<Measure>() {
                    @Override
                    public final Measure map(Cursor cursor) {
                        return readAreaScore(cursor);
                    }
                });
    }

    /**
     * Same first-row score lookup keyed by bssid text exactly as passed.
     */
    public static Measure findScoreByBssid(String bssid) {
        return queryOne("sd18354214336232343936", "sd3350504035 = ?", new String[]{bssid},
                new CursorMapper<Measure>() {
                    @Override
                    public final Measure map(Cursor cursor) {
                        return readAreaScore(cursor);
                    }
                });
    }

    /**
     * Returns every exception row as JSON: the time decrypted and parsed to a long, the stack text
     * under KEY_TAG_NAME and the thread name under KEY_TRIGGER, both decrypted, and the plain
     * integer count under KEY_STATE. Returns null for an empty table or an unavailable database. A
     * time that fails to parse throws, stopping the loop, and the rows built so far are returned.
     */
    public static synchronized JSONArray queryAllExceptions() {
        JSONArray array = null;
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            Cursor cursor = null;
            try {
                if ((cursor = database.query("sd455343647514046451932334336", null, null, null, null, null, null))
                        != null && cursor.moveToFirst()) {
                    array = new JSONArray();
                    do {
                        JSONObject object = new JSONObject();
                        String time;
                        if (!TextUtils.isEmpty(time = cursor.getString(cursor.getColumnIndex("sd51404436")))) {
                            object.put(Constants.KEY_TIME, Long.valueOf(CryptoUtils.decryptCbc(time)));
                        }
                        String tagName;
                        if (!TextUtils.isEmpty(tagName = cursor.getString(cursor.getColumnIndex("sd44365050323836")))) {
                            object.put(Constants.KEY_TAG_NAME, CryptoUtils.decryptCbc(tagName));
                        }
                        String trigger;
                        if (!TextUtils.isEmpty(trigger = cursor.getString(cursor.getColumnIndex("sd51394936323513324436")))) {
                            object.put(Constants.KEY_TRIGGER, CryptoUtils.decryptCbc(trigger));
                        }
                        int state = cursor.getInt(cursor.getColumnIndex("sd3446524551"));
                        object.put(Constants.KEY_STATE, state);
                        array.put(object);
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DeviceInfo.closeQuietly(new Closeable[]{cursor});
            }
        }
        return array;
    }

    /**
     * Returns the count stored on the first row with this plain hash, or -1 when the database is
     * unavailable, no row matches, or the query throws; the caller cannot tell these cases apart.
     * With several rows sharing a hash, only the first one the cursor yields is read.
     */
    public static int getExceptionCount(int hashCode) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database;
            if ((database = getOpenDatabase()) == null) {
                return -1;
            }
            if ((cursor = database.query("sd455343647514046451932334336", new String[]{"sd3446524551"},
                    "sd3932503934463536 = ?", new String[]{String.valueOf(hashCode)}, null, null, null)) == null) {
                return -1;
            }
            if (!cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getInt(cursor.getColumnIndex("sd3446524551"));
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739, new Object[]{"sd455343647514046451932334336", e.toString()});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return -1;
    }

    /**
     * Deletes cell rows whose key column equals encryptXor of each pair's ssid, all in one
     * transaction. The logged count is the number of pairs processed, not rows removed. A null or
     * empty list returns true; an exception undoes every delete and returns false.
     */
    public static boolean deleteCellPairs(List<ApCacheParser.ApListResult.ApNamePair> list) {
        if (list != null && !list.isEmpty()) {
            boolean success = true;
            SQLiteDatabase database = null;
            try {
                if (DatabaseHelper.getInstance() == null) {
                    return false;
                }
                if ((database = DatabaseHelper.getDatabase()) == null) {
                    return false;
                }
                transacting = true;
                database.beginTransaction();
                String where = "sd34364343 = ? ";
                int count = 0;
                for (ApCacheParser.ApListResult.ApNamePair pair : list) {
                    String ssid = CryptoUtils.encryptXor(pair.ssid);
                    database.delete("sd183542236434336232343936", where, new String[]{ssid});
                    count++;
                }
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_763,
                        new Object[]{"sd183542236434336232343936", Integer.valueOf(count)});
                // The success mark comes after the log call, so a failure while logging would
                // still roll the deletes back.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_764,
                        new Object[]{"sd183542236434336232343936", Log.getStackTraceString(e)});
                success = false;
            } finally {
                endTransactionSafely(database);
                transacting = false;
            }
            return success;
        }
        return true;
    }

    /**
     * Empties the exception table in one delete; errors are only printed, so a caller cannot tell
     * whether rows remain.
     */
    public static synchronized void clearExceptionRows() {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            try {
                database.delete("sd455343647514046451932334336", null, null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists rows of table sd183542047232343936 whose name column equals encryptXor(poi). Each
     * result carries the plain ssid, the decrypted bssid, the raw score text as label, and the poi
     * as passed. The list is never null: no helper, no database, no match and errors all give an
     * empty list, with rows read before an exception kept.
     */
    public static List<WifiIdentity> queryRecordsByName(String poi) {
        List<WifiIdentity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return list;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return list;
            }
            String encryptedPoi = CryptoUtils.encryptXor(poi);
            if ((cursor = database.query("sd183542047232343936",
                    new String[]{"sd50504035", "sd3350504035", "sd4932514046"}, "sd474640 = ?",
                    new String[]{encryptedPoi}, null, null, null)) == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                WifiIdentity identity = new WifiIdentity();
                identity.scanned = true;
                identity.ssid = cursor.getString(cursor.getColumnIndex("sd50504035"));
                identity.bssid = CryptoUtils.decryptXor(cursor.getString(cursor.getColumnIndex("sd3350504035")));
                identity.label = cursor.getString(cursor.getColumnIndex("sd4932514046"));
                identity.poi = poi;
                list.add(identity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return list;
    }

    /**
     * Reads ssid and bssid from table sd18354205050405051047232343936 for rows whose name equals
     * poi exactly, with no encryption on either side and no null check on the database. Any
     * exception returns the list built so far.
     */
    public static List<WifiIdentity> queryRecordsSimple(String poi) {
        DatabaseHelper.getInstance();
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        List<WifiIdentity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            if ((cursor = database.query("sd18354205050405051047232343936",
                    new String[]{"sd50504035", "sd3350504035"}, "sd474640 = ?", new String[]{poi}, null, null, null))
                    == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                WifiIdentity identity = new WifiIdentity();
                identity.ssid = cursor.getString(cursor.getColumnIndex("sd50504035"));
                identity.bssid = cursor.getString(cursor.getColumnIndex("sd3350504035"));
                identity.poi = poi;
                list.add(identity);
            }
        } catch (Exception e) {
            return list;
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return list;
    }

    /**
     * Each count method returns the number of rows in one table, optionally narrowed to a type,
     * through countRows, where 0 also stands for failure.
     */
    public static long countApRows() {
        return countRows("sd183542047232343936", null);
    }

    public static long countApType(int value) {
        return countByIntColumn("sd183542047232343936", value);
    }

    public static long countCellRows() {
        return countRows("sd183542236434336232343936", null);
    }

    public static long countCellType(int value) {
        return countByIntColumn("sd183542236434336232343936", value);
    }

    public static long countAssistCellType(int value) {
        return countByIntColumn("sd183542050504050512364343232343936", value);
    }

    public static long countAssistApType(int value) {
        return countByIntColumn("sd18354205050405051047232343936", value);
    }

    public static long countPointsIndexRows() {
        return countRows("sd183542536453436232343936", null);
    }

    public static long countPointsIndexType(int value) {
        return countByIntColumn("sd183542536453436232343936", value);
    }

    public static long countBssidRows() {
        return countRows("sd18354214336232343936", null);
    }

    public static long countBssidType(int value) {
        return countByIntColumn("sd18354214336232343936", value);
    }

    public static long countBeaconRows() {
        return countRows("sd18354213632344645232343936", null);
    }

    public static long countBeaconType(int value) {
        return countByIntColumn("sd18354213632344645232343936", value);
    }

    public static long countSsidRows() {
        return countRows("sd183542181883232343936", null);
    }

    /**
     * Type 1 counts all type-1 rows. Type 2 counts every type-2 row when subType is 0, otherwise
     * only those with that sub-type. Any other type returns 0 without a query. Example: (2, 5)
     * counts rows where the type column is 2 and sd4749465340453436 is 5.
     */
    public static long countBoundaryByTypeAndValue(int type, int subType) {
        if (type == 1) {
            return countRows("sd1835421332514046453243232343936",
                    new StringBuilder("sd373645343623234393619564736 = ").append(type).toString());
        }
        if (type == 2) {
            if (subType != 0) {
                return countRows("sd1835421332514046453243232343936",
                        new StringBuilder("sd373645343623234393619564736 = ").append(type)
                                .append(" and sd4749465340453436 = ").append(subType).toString());
            }
            return countRows("sd1835421332514046453243232343936",
                    new StringBuilder("sd373645343623234393619564736 = ").append(type).toString());
        }
        return 0L;
    }

    public static long countExceptionRows() {
        return countRows("sd455343647514046451932334336", null);
    }

    /**
     * The int is written into the where text rather than bound: value 3 gives "sd3440515683 = 3".
     */
    private static long countByIntColumn(String table, int value) {
        return countRows(table, new StringBuilder("sd3440515683 = ").append(value).toString());
    }

    /**
     * Counts by running a query over all matching rows and reading getCount; a null where counts
     * the whole table. No open check is made, so a closed database throws and is reported as 0,
     * like any other failure.
     */
    private static long countRows(String table, String where) {
        long count = 0L;
        Cursor cursor = null;
        try {
            SQLiteDatabase database;
            if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                    && (cursor = database.query(table, null, where, null, null, null, null)) != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            // a failed count is reported as 0
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return count;
    }

    /**
     * Finds the first row of table sd183542047232343936 with exactly this ssid and a bssid column
     * equal to encryptXor(bssid). The result has scanned set, the raw score text as label, the
     * decrypted name as poi, and ssid and bssid copied back. Returns null when nothing matches or
     * on any failure.
     */
    public static WifiIdentity findRecordByKeyAndName(String ssid, String bssid) {
        WifiIdentity identity = null;
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            String encryptedBssid = CryptoUtils.encryptXor(bssid);
            if ((cursor = database.query("sd183542047232343936", new String[]{"sd474640", "sd4932514046"},
                    "sd50504035 = ? AND sd3350504035 = ?", new String[]{ssid, encryptedBssid}, null, null,
                    null)) == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_740, new Object[]{Constants.LABEL_AP, bssid, bssid});
                identity = new WifiIdentity();
                identity.scanned = true;
                identity.label = cursor.getString(cursor.getColumnIndex("sd4932514046"));
                identity.poi = CryptoUtils.decryptXor(cursor.getString(cursor.getColumnIndex("sd474640")));
                identity.ssid = ssid;
                identity.bssid = bssid;
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739, new Object[]{Constants.LABEL_AP, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return identity;
    }

    /**
     * Same ssid and bssid pairing against table sd18354205050405051047232343936, but both are
     * compared unencrypted and the name is returned as stored, without decrypting.
     */
    public static String findNameByKeys(String ssid, String bssid) {
        String poi = null;
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            if ((cursor = database.query("sd18354205050405051047232343936", new String[]{"sd474640"},
                    "sd50504035 = ? AND sd3350504035 = ?", new String[]{ssid, bssid}, null, null, null)) == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_740, new Object[]{Constants.LABEL_AP_GROUP, bssid, bssid});
                poi = cursor.getString(cursor.getColumnIndex("sd474640"));
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739,
                    new Object[]{Constants.LABEL_AP_GROUP, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return poi;
    }

    /**
     * Returns the name column of every row of table sd183542050504050512364343232343936 whose key
     * equals cellKey exactly. The list is empty, not null, when the query runs and finds nothing;
     * null comes only from a missing helper, database or cursor.
     */
    public static List<String> queryStringsByKey(String cellKey) {
        List<String> list = null;
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            if ((cursor = database.query("sd183542050504050512364343232343936", new String[]{"sd474640"},
                    "sd34364343 = ?", new String[]{cellKey}, null, null, null)) == null) {
                return null;
            }
            // The list is created before the rows are read, so an exception in the loop returns
            // the names gathered so far rather than null.
            list = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(cursor.getColumnIndex("sd474640")));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739,
                    new Object[]{Constants.LABEL_AP_GROUP, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return list;
    }

    /**
     * Updates the expire time, update time and enabled flag on scan-record rows matching both the
     * plain timestamp and the stored key. Because keys are written through encryptCbc, record.key
     * is first mapped to its stored form by findStoredKey; when no row decrypts to it, no row is
     * updated. Returns the number of rows changed, or 0 on any failure, and logs a failure message
     * only when the update did not complete.
     */
    public static synchronized long updateRecord(StoredScanRecord record) {
        long updated = 0L;
        boolean succeeded = false;
        SQLiteDatabase database;
        if (record != null && DatabaseHelper.getInstance() != null
                && (database = DatabaseHelper.getDatabase()) != null && database.isOpen()) {
            try {
                String timestamp = record.timestamp;
                String storedKey = findStoredKey(record.key);
                ContentValues values = new ContentValues();
                String expireTime;
                // Unlike updateRecordFields, this variant leaves ratioKey as it is.
                if (!TextUtils.isEmpty(expireTime = record.expireTime) && !"0".equals(expireTime)) {
                    values.put("sd4336325336185132495119404436", CryptoUtils.encryptCbc(expireTime));
                }
                String updateTime;
                if (!TextUtils.isEmpty(updateTime = record.updateTime) && !"0".equals(updateTime)) {
                    values.put("sd433632533619404436", CryptoUtils.encryptCbc(updateTime));
                }
                // The enabled flag is written on every call, even when both time fields were
                // skipped, so the update always has at least one column.
                values.put("sd344346503611463432514046458453746", CryptoUtils.encryptCbc(record.isEnabled ? "1" : "0"));
                updated = database.update("sd1834364536114638", values, "sd49363446493519404436 = ? and sd474640 = ?",
                        new String[]{timestamp, storedKey});
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_748, new Object[]{timestamp, record.key, storedKey});
                succeeded = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (!succeeded) {
            SdkLog.logResource(R.string.geek_sdk_log_749);
        }
        return updated;
    }

    /**
     * Same lookup and update as updateRecord, but also writes ratioKey when it is non-empty and
     * not "0", and logs with its own pair of messages.
     */
    public static synchronized long updateRecordFields(StoredScanRecord record) {
        long updated = 0L;
        boolean succeeded = false;
        SQLiteDatabase database;
        if (record != null && DatabaseHelper.getInstance() != null
                && (database = DatabaseHelper.getDatabase()) != null && database.isOpen()) {
            try {
                String timestamp = record.timestamp;
                String storedKey = findStoredKey(record.key);
                ContentValues values = new ContentValues();
                String expireTime;
                if (!TextUtils.isEmpty(expireTime = record.expireTime) && !"0".equals(expireTime)) {
                    values.put("sd4336325336185132495119404436", CryptoUtils.encryptCbc(expireTime));
                }
                String updateTime;
                if (!TextUtils.isEmpty(updateTime = record.updateTime) && !"0".equals(updateTime)) {
                    values.put("sd433632533619404436", CryptoUtils.encryptCbc(updateTime));
                }
                String ratioKey;
                if (!TextUtils.isEmpty(ratioKey = record.ratioKey) && !"0".equals(ratioKey)) {
                    values.put("sd34405156835", CryptoUtils.encryptCbc(ratioKey));
                }
                values.put("sd344346503611463432514046458453746", CryptoUtils.encryptCbc(record.isEnabled ? "1" : "0"));
                updated = database.update("sd1834364536114638", values, "sd49363446493519404436 = ? and sd474640 = ?",
                        new String[]{timestamp, storedKey});
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_750, new Object[]{timestamp, record.key, storedKey});
                succeeded = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (!succeeded) {
            SdkLog.logResource(R.string.geek_sdk_log_751);
        }
        return updated;
    }

    // Returns the stored (encoded) key whose decoded value equals the given key, newest rows first.
    private static String findStoredKey(String key) {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            Cursor cursor = null;
            try {
                // Every row is read newest first until one decrypts to key, so the cost grows with
                // the table size. A null key never matches, scans every row and returns null.
                if ((cursor = database.query("sd1834364536114638", null, null, null, null, null,
                        "sd49363446493519404436 desc")) != null && cursor.moveToFirst()) {
                    do {
                        String storedKey = cursor.getString(cursor.getColumnIndex("sd474640"));
                        if (key != null && key.equals(CryptoUtils.decryptCbc(storedKey))) {
                            return storedKey;
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DeviceInfo.closeQuietly(new Closeable[]{cursor});
            }
        }
        return null;
    }

    /**
     * Returns a signed distance from the point to the nearest matching boundary. Each row from
     * buildRangeWhere whose category list accepts category becomes a polygon,
     * FenceManager.minDistanceToEdges gives the distance to its edges, and the value is negated
     * when the point lies inside. The smallest value is kept, so any containing polygon beats
     * every outside one. Example: an outside distance of 30 and an inside one of 12 give -12.
     * Returns NaN when no polygon yields a distance, or when the helper or database is missing.
     */
    public static double computeDistanceScore(LatLng point, String category) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_752,
                new Object[]{Double.valueOf(point.longitude), Double.valueOf(point.latitude)});
        DatabaseHelper helper = DatabaseHelper.getInstance();
        double distance = Double.NaN;
        SQLiteDatabase database;
        if (helper != null && (database = DatabaseHelper.getDatabase()) != null) {
            Cursor cursor = null;
            try {
                if ((cursor = database.query("sd183542536453436232343936", null, buildRangeWhere(point), null, null,
                        null, null)) == null) {
                    SdkLog.logResource(R.string.geek_sdk_log_377);
                    return Double.NaN;
                }
                List<LatLng> polygon = null;
                while (cursor.moveToNext()) {
                    if (isCategoryMatch(cursor.getString(cursor.getColumnIndex("sd1234")), category)) {
                        String boundaryText = cursor.getString(cursor.getColumnIndex("sd474640455150"));
                        JSONArray boundary;
                        // Boundaries with fewer than two vertices are skipped because they cannot
                        // form edges.
                        if ((boundary = new JSONArray(boundaryText)).length() >= 2) {
                            if (polygon == null) {
                                polygon = new ArrayList<>();
                            }
                            // One vertex list is reused across rows and cleared before each fill,
                            // so it always holds only the current row's polygon.
                            polygon.clear();
                            for (int i = 0; i < boundary.length(); i++) {
                                JSONArray vertex = boundary.optJSONArray(i);
                                // Each vertex is a two-element array whose elements reach LatLng
                                // in reverse, index 1 then index 0; buildRangeWhere likewise looks
                                // for the longitude text first and the latitude after a comma.
                                polygon.add(new LatLng(vertex.getDouble(1), vertex.getDouble(0)));
                            }
                            FenceManager.getInstance();
                            float edgeDistance;
                            // A result of -1 is taken to mean no distance, and the polygon is left
                            // out of the minimum.
                            if ((edgeDistance = FenceManager.minDistanceToEdges(point.latitude, point.longitude,
                                    polygon)) != -1.0F) {
                                FenceManager.getInstance();
                                if (FenceManager.isPointInPolygon(point, polygon)) {
                                    edgeDistance = -edgeDistance;
                                }
                                // NaN marks that no distance has been kept yet, so the first valid
                                // distance always replaces it.
                                if (Double.isNaN(distance) || distance > edgeDistance) {
                                    distance = edgeDistance;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DeviceInfo.closeQuietly(new Closeable[]{cursor});
            }
        }
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_753, new Object[]{Double.valueOf(distance)});
        return distance;
    }

    /**
     * An empty stored list or an empty wanted category matches everything. Otherwise true only if
     * the stored JSON array holds the wanted integer. Example: stored "[3,7]" with category "7"
     * gives true, with "5" false. Integer.parseInt runs before the try, so a non-numeric category
     * throws to the caller, where computeDistanceScore's catch stops the whole scan.
     */
    private static boolean isCategoryMatch(String categoriesText, String category) {
        if (TextUtils.isEmpty(categoriesText)) {
            return true;
        }
        if (TextUtils.isEmpty(category)) {
            return true;
        }
        int wanted = Integer.parseInt(category);
        try {
            JSONArray categories = new JSONArray(categoriesText);
            for (int i = 0; i < categories.length(); i++) {
                if (wanted == categories.optInt(i)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            SdkLog.logException("isCategoryIn", e);
            return false;
        }
    }

    /**
     * True when wanted is null or empty, or when the row has no category list; otherwise true if
     * any stored integer equals any wanted entry parsed as an int. Example: stored [1,4] with
     * wanted ["4"] gives true. A wanted entry such as "x" makes Integer.parseInt throw, which is
     * caught, logged and reported as false.
     */
    private static boolean matchesCategoryArray(String categoriesText, JSONArray wanted) {
        if (wanted != null && wanted.length() != 0) {
            if (TextUtils.isEmpty(categoriesText)) {
                return true;
            }
            try {
                JSONArray categories = new JSONArray(categoriesText);
                for (int i = 0; i < categories.length(); i++) {
                    int category = categories.optInt(i);
                    for (int j = 0; j < wanted.length(); j++) {
                        if (Integer.parseInt(wanted.optString(j)) == category) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (Exception e) {
                SdkLog.logException("isCategoryIn", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the candidate rows from buildRangeWhere in table and returns a LatLng holding only the
     * name of the first polygon that contains the point or that matcher accepts; matcher is asked
     * only when the point lies outside. For sd183542536453436232343936, rows are first filtered by
     * category and the name is XOR-decrypted; for sd1835421332514046453243232343936 it is read as
     * stored; for any other table it stays null. Returns null when nothing matches or on failure.
     */
    public static LatLng findMatchingPoint(String table, LatLng point, JSONArray categories,
            PointMatcher<Boolean> matcher) {
        LatLng match = null;
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            if ((cursor = database.query(table, null, buildRangeWhere(point), null, null, null, null)) == null) {
                SdkLog.logResource(R.string.geek_sdk_log_377);
                return null;
            }
            String poiId = null;
            JSONArray pointCategories = null;
            List<LatLng> polygon = null;
            while (cursor.moveToNext()) {
                if ("sd183542536453436232343936".equals(table)
                        && !matchesCategoryArray(cursor.getString(cursor.getColumnIndex("sd1234")), categories)) {
                    continue;
                }
                if ("sd183542536453436232343936".equals(table)) {
                    poiId = CryptoUtils.decryptXor(cursor.getString(cursor.getColumnIndex("sd474640")));
                } else if ("sd1835421332514046453243232343936".equals(table)) {
                    poiId = cursor.getString(cursor.getColumnIndex("sd474640"));
                }
                String boundaryText = cursor.getString(cursor.getColumnIndex("sd474640455150"));
                JSONArray boundary;
                if ((boundary = new JSONArray(boundaryText)).length() >= 2) {
                    if (polygon == null) {
                        polygon = new ArrayList<>();
                    }
                    polygon.clear();
                    for (int i = 0; i < boundary.length(); i++) {
                        JSONArray vertex = boundary.optJSONArray(i);
                        polygon.add(new LatLng(vertex.getDouble(1), vertex.getDouble(0)));
                    }
                    FenceManager.getInstance();
                    boolean matched;
                    if (!(matched = FenceManager.isPointInPolygon(point, polygon))) {
                        String categoriesText;
                        // The categories are reset per row so that a row without a list hands null
                        // to matcher rather than the previous row's list.
                        pointCategories = null;
                        if (!TextUtils.isEmpty(categoriesText = cursor.getString(cursor.getColumnIndex("sd1234")))) {
                            pointCategories = new JSONArray(categoriesText);
                        }
                        // A null Boolean from matcher would throw at booleanValue and end the
                        // search through the catch with a null result.
                        matched = matcher.match(point.latitude, point.longitude, polygon, pointCategories, poiId)
                                .booleanValue();
                    }
                    if (matched) {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_754, new Object[]{poiId});
                        match = new LatLng();
                        match.poiId = poiId;
                        // Returning from inside the try still runs finally, so the cursor is
                        // closed on the match path too.
                        return match;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return match;
    }

    /**
     * Returns the category list of the first row for encryptXor(poi) whose category text is not
     * empty, parsed as a JSON array; rows without a list are passed over. Returns null when no
     * such row exists or anything fails.
     */
    public static JSONArray queryJsonByKey(String poi) {
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            String encryptedPoi = CryptoUtils.encryptXor(poi);
            if ((cursor = database.query("sd183542536453436232343936", null, "sd474640 = ?",
                    new String[]{encryptedPoi}, null, null, null)) == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                String categoriesText = cursor.getString(cursor.getColumnIndex("sd1234"));
                if (!TextUtils.isEmpty(categoriesText)) {
                    return new JSONArray(categoriesText);
                }
            }
            return null;
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739, new Object[]{Constants.LABEL_POLYGON, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return null;
    }

    /**
     * Returns the decrypted names of every category-matching boundary that contains the point, in
     * cursor order. A name is added once per containing row, so it can appear more than once.
     * Empty when none contain the point, null when the helper, database or cursor is missing, and
     * partly filled when an exception interrupts the loop.
     */
    public static List<String> findKeysNear(LatLng point, JSONArray categories) {
        Cursor cursor = null;
        List<String> list = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return null;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return null;
            }
            if ((cursor = database.query("sd183542536453436232343936", null, buildRangeWhere(point), null, null,
                    null, null)) == null) {
                SdkLog.logResource(R.string.geek_sdk_log_377);
                return null;
            }
            List<LatLng> polygon = null;
            list = new ArrayList<>();
            while (cursor.moveToNext()) {
                if (matchesCategoryArray(cursor.getString(cursor.getColumnIndex("sd1234")), categories)) {
                    String boundaryText = cursor.getString(cursor.getColumnIndex("sd474640455150"));
                    JSONArray boundary;
                    if ((boundary = new JSONArray(boundaryText)).length() >= 2) {
                        if (polygon == null) {
                            polygon = new ArrayList<>();
                        }
                        polygon.clear();
                        for (int i = 0; i < boundary.length(); i++) {
                            JSONArray vertex = boundary.optJSONArray(i);
                            polygon.add(new LatLng(vertex.getDouble(1), vertex.getDouble(0)));
                        }
                        FenceManager.getInstance();
                        if (FenceManager.isPointInPolygon(point, polygon)) {
                            list.add(CryptoUtils.decryptXor(cursor.getString(cursor.getColumnIndex("sd474640"))));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return list;
    }

    // Matches stored boundaries that contain the point's rounded coordinates or their direct neighbours.
    private static String buildRangeWhere(LatLng point) {
        // US symbols force '.' as the decimal separator whatever the device locale, so the numbers
        // match the JSON text they are searched in.
        DecimalFormat format = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        double longitude = point.longitude;
        double latitude = point.latitude;
        // Rounding to hundredths then parsing back drops trailing zeros when appended: longitude
        // 10.004 formats to "10.00", becomes 10.0, and the pattern searches for "10.0", which also
        // matches 10.05 and similar texts.
        double roundedLongitude = Double.valueOf(format.format(longitude));
        double roundedLatitude = Double.valueOf(format.format(latitude));
        // The neighbours are one hundredth away, computed in hundredths and re-rounded to absorb
        // floating error: 10.0 gives 10.01 above and 9.99 below.
        double upperLongitude = Double.valueOf(format.format((roundedLongitude * 100.0 + 1.0) / 100.0));
        double upperLatitude = Double.valueOf(format.format((roundedLatitude * 100.0 + 1.0) / 100.0));
        double lowerLongitude = Double.valueOf(format.format((roundedLongitude * 100.0 - 1.0) / 100.0));
        double lowerLatitude = Double.valueOf(format.format((roundedLatitude * 100.0 - 1.0) / 100.0));
        // A row passes when its boundary text contains one of the three longitude strings and,
        // after a comma, one of the three latitude strings; this is only a text pre-filter, and
        // the callers still test each polygon.
        return new StringBuilder("(sd474640455150 like '%").append(roundedLongitude)
                .append("%' or sd474640455150 like '%").append(lowerLongitude)
                .append("%' or sd474640455150 like '%").append(upperLongitude)
                .append("%') and (sd474640455150 like '%,").append(roundedLatitude)
                .append("%' or sd474640455150 like '%,").append(lowerLatitude)
                .append("%' or sd474640455150 like '%,").append(upperLatitude).append("%')")
                .toString();
    }

    /**
     * Returns every stored boundary for encryptXor(poi) as a list of vertex lists, one per row.
     * Column 0 is the boundary text because it comes first in the projection. Vertices use
     * optDouble, so a non-numeric element becomes NaN instead of failing, unlike the getDouble
     * calls in the search methods. The list is never null; errors keep the polygons read before
     * them.
     */
    public static List<List<LatLng>> queryPolygons(String poi) {
        Cursor cursor = null;
        List<List<LatLng>> list = new ArrayList<>();
        try {
            if (DatabaseHelper.getInstance() == null) {
                return list;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return list;
            }
            String encryptedPoi = CryptoUtils.encryptXor(poi);
            if ((cursor = database.query("sd183542536453436232343936",
                    new String[]{"sd474640455150", "sd474640"}, "sd474640 = ?", new String[]{encryptedPoi},
                    null, null, null)) == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                JSONArray boundary = new JSONArray(cursor.getString(0));
                List<LatLng> polygon = new ArrayList<>();
                int length = boundary.length();
                for (int i = 0; i < length; i++) {
                    JSONArray vertex = boundary.optJSONArray(i);
                    double first = vertex.optDouble(0);
                    double second = vertex.optDouble(1);
                    polygon.add(new LatLng(second, first));
                }
                list.add(polygon);
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739, new Object[]{Constants.LABEL_POLYGON, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return list;
    }

    /**
     * Returns the name column of the first cell row whose key equals encryptXor(cellKey), as
     * stored without decrypting. An empty string stands for no match, no helper or database, or an
     * error.
     */
    public static String queryNameByKey(String cellKey) {
        String name = "";
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return "";
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return "";
            }
            String encryptedKey = CryptoUtils.encryptXor(cellKey);
            if ((cursor = database.query("sd183542236434336232343936",
                    new String[]{"sd34364343", "sd474640"}, "sd34364343 = ?", new String[]{encryptedKey},
                    null, null, null)) == null) {
                return "";
            }
            if (cursor.moveToFirst()) {
                // Index 1 is the second projected column, the name, since the key comes first in
                // the projection.
                name = cursor.getString(1);
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739, new Object[]{Constants.LABEL_CELL, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return name;
    }

    /**
     * Turns scan-record rows with a plain timestamp strictly before the given time back into JSON
     * objects, newest first, decrypting each column insertRecord encrypted and parsing numeric
     * ones back to Integer or Long. The key column appears twice: decrypted under KEY_POI and raw
     * under KEY_POI_RAW, the form deleteEntries and the update methods compare with. Returns null
     * when no row matches or the database is unavailable; an exception mid-loop returns the
     * objects built so far.
     */
    public static synchronized JSONArray queryRecentRecords(long before) {
        JSONArray array = null;
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            Cursor cursor = null;
            int count = 0;
            String[] whereArgs = {String.valueOf(before)};
            try {
                if ((cursor = database.query("sd1834364536114638", null, "sd49363446493519404436 < ?", whereArgs,
                        null, null, "sd49363446493519404436 desc")) != null && cursor.moveToFirst()) {
                    array = new JSONArray();
                    do {
                        JSONObject object = new JSONObject();
                        String value;
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd324711405051")))) {
                            object.put(Constants.KEY_AP_ARRAY, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd34405156835")))) {
                            // Integer.valueOf throws on a value that decrypts to non-numeric text,
                            // which ends the loop for this and all later rows.
                            object.put(Constants.KEY_RATIO_KEY, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd364551364919404436")))) {
                            object.put(Constants.KEY_CITY_CODE, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd50513256185132495119404436")))) {
                            object.put(Constants.KEY_DISTRICT_CODE, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd505132564453519404436")))) {
                            object.put(Constants.KEY_TIMESTAMP, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd4336325336185132495119404436")))) {
                            object.put(Constants.KEY_EXPIRE_TIME, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd433632533619404436")))) {
                            object.put(Constants.KEY_UPDATE_TIME, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd344346503611463432514046458453746")))) {
                            object.put(Constants.KEY_ENABLED, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd34463536")))) {
                            object.put(Constants.KEY_VERSION, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd3446454536345132334336")))) {
                            object.put(Constants.KEY_SAMPLED, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd344645453634513635183436453622403740")))) {
                            object.put(Constants.KEY_MOVING, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd5034364536204943")))) {
                            object.put(Constants.KEY_SPEED, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd45365154464942246454536345119564736")))) {
                            object.put(Constants.KEY_ACCURACY, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd344645453634513635224037408453746")))) {
                            object.put(Constants.KEY_EXTRA, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd49524512463536")))) {
                            object.put(Constants.KEY_SENSOR_TYPE, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd36455136491839464719564736")))) {
                            object.put(Constants.KEY_SIGNAL_LEVEL, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd49364852365051835")))) {
                            object.put(Constants.KEY_DEVICE_ID, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd44365050323836")))) {
                            object.put(Constants.KEY_TAG_NAME, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd524943")))) {
                            object.put(Constants.KEY_CATEGORY, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd5051325152502463536")))) {
                            object.put(Constants.KEY_LEVEL, Integer.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd45324436")))) {
                            object.put(Constants.KEY_DEVICE_NAME, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd4936504746455036835")))) {
                            object.put(Constants.KEY_SOURCE, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd47324936455113324436")))) {
                            object.put(Constants.KEY_LABEL, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd473249364551835")))) {
                            object.put(Constants.KEY_RATIO, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd343251363846495613324436")))) {
                            object.put(Constants.KEY_GROUP_NAME, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd3432513638464956835")))) {
                            object.put(Constants.KEY_GROUP_NUM, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd4346343251404645")))) {
                            object.put(Constants.KEY_POSITION, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd474640")))) {
                            object.put(Constants.KEY_POI, CryptoUtils.decryptCbc(value));
                            object.put(Constants.KEY_POI_RAW, value);
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd34434036455119404436")))) {
                            object.put(Constants.KEY_LOCATION, Long.valueOf(CryptoUtils.decryptCbc(value)));
                        }
                        // The plain long timestamp is reported under KEY_RECORD_TIME, and a zero
                        // value is left out.
                        Long recordTime;
                        if ((recordTime = Long.valueOf(cursor.getLong(cursor.getColumnIndex("sd49363446493519404436"))))
                                .longValue() != 0L) {
                            object.put(Constants.KEY_RECORD_TIME, recordTime);
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd365336455119564736")))) {
                            object.put(Constants.KEY_EVENT_TYPE, CryptoUtils.decryptCbc(value));
                        }
                        if (!TextUtils.isEmpty(value = cursor.getString(cursor.getColumnIndex("sd3653364551835")))) {
                            object.put(Constants.KEY_EVENT_COUNT, CryptoUtils.decryptCbc(value));
                        }
                        array.put(object);
                        count++;
                    } while (cursor.moveToNext() && count < 100);
                    return array;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DeviceInfo.closeQuietly(new Closeable[]{cursor});
            }
        }
        return array;
    }

    /**
     * Deletes every row of the table on the given database and logs success or failure; exceptions
     * are caught here, so callers can clear several tables in a row.
     */
    public static void clearTable(SQLiteDatabase database, String table) {
        try {
            database.delete(table, null, null);
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_755, new Object[]{table});
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_738, new Object[]{table, Log.getStackTraceString(e)});
        }
    }

    /**
     * Empties the keyword table that findLocationRecord and the keyword insert and delete methods
     * use, only when the database is open.
     */
    public static void clearLocationTable() {
        try {
            if (DatabaseHelper.getInstance() == null) {
                return;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return;
            }
            if (database.isOpen()) {
                clearTable(database, "sd183542181883232343936");
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_738,
                    new Object[]{"sd183542181883232343936", Log.getStackTraceString(e)});
        }
    }

    /**
     * The restore methods copy the rows of one type back from a bak table using the SQL each table
     * class builds in copyFromBackup; restoreFromBackup only turns the type into a string.
     */
    public static boolean restoreSignalType(int type) {
        return restoreFromBackup(Constants.LABEL_DEVICE, "sd18354213632344645232343936bak", type,
                BeaconTable.copyFromBackup(type));
    }

    public static boolean restoreBssidType(int type) {
        return restoreFromBackup(Constants.LABEL_BSSID, "sd18354214336232343936bak", type, BssidTable.copyFromBackup(type));
    }

    private static boolean restoreFromBackup(String label, String backupTable, int type, String sql) {
        return restoreFromBackupTable(label, backupTable, String.valueOf(type), sql);
    }

    public static boolean restoreBoundaryType(int type) {
        return restoreFromBackup(Constants.LABEL_POLYGON, "sd183542536453436232343936bak", type,
                PointsIndexTable.copyFromBackup(type));
    }

    public static boolean restoreTagType(int type) {
        return restoreFromBackup(Constants.LABEL_CELL, "sd183542236434336232343936bak", type, CellTable.copyFromBackup(type));
    }

    public static boolean restoreZoneType(int type) {
        return restoreFromBackup(Constants.LABEL_AP, "sd183542047232343936bak", type, ApTable.copyFromBackup(type));
    }

    /**
     * Before running the copy SQL it checks that the backup table exists and holds at least one
     * row of the type; either check failing returns false, the second with a log line. The copy
     * runs as one execSQL with no surrounding transaction here, and a failure returns false with
     * its message logged.
     */
    private static boolean restoreFromBackupTable(String label, String backupTable, String type, String sql) {
        if (!tableExists(backupTable)) {
            return false;
        }
        if (!rowExists(backupTable, type)) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_737, new Object[]{label, type});
            return false;
        }
        DatabaseHelper.getInstance();
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return false;
        }
        try {
            database.execSQL(sql);
        } catch (Throwable e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_736, new Object[]{label, e.getMessage()});
            return false;
        }
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_735, new Object[]{label});
        return true;
    }

    public static boolean backupSignalType(int type) {
        return rebuildTable(Constants.LABEL_DEVICE, "sd18354213632344645232343936bak", String.valueOf(type),
                BeaconTable.createBackupTable(), BeaconTable.copyToBackup(type));
    }

    public static boolean backupBssidType(int type) {
        return rebuildTable(Constants.LABEL_BSSID, "sd18354214336232343936bak", String.valueOf(type),
                BssidTable.createBackupTable(), BssidTable.copyToBackup(type));
    }

    public static boolean backupBoundaryType(int type) {
        return rebuildTable(Constants.LABEL_POLYGON, "sd183542536453436232343936bak", String.valueOf(type),
                PointsIndexTable.createBackupTable(), PointsIndexTable.copyToBackup(type));
    }

    public static boolean backupTagType(int type) {
        return rebuildTable(Constants.LABEL_CELL, "sd183542236434336232343936bak", String.valueOf(type),
                CellTable.createBackupTable(), CellTable.copyToBackup(type));
    }

    public static boolean backupZoneType(int type) {
        return rebuildTable(Constants.LABEL_AP, "sd183542047232343936bak", String.valueOf(type),
                ApTable.createBackupTable(), ApTable.copyToBackup(type));
    }

    /**
     * Prepares the backup for one type and then copies into it: an existing bak table loses only
     * its rows of this type, a missing one is created with createSql, and copySql then fills it.
     * Rows of other types already in the backup are untouched. Any exception returns false, with
     * the label and message logged.
     */
    private static boolean rebuildTable(String label, String backupTable, String type, String createSql,
            String copySql) {
        DatabaseHelper.getInstance();
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return false;
        }
        try {
            if (tableExists(backupTable)) {
                database.delete(backupTable, "sd3440515683 = ?", new String[]{type});
            } else {
                database.execSQL(createSql);
            }
            database.execSQL(copySql);
        } catch (Throwable e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_734, new Object[]{label, e.getMessage()});
            return false;
        }
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_733, new Object[]{label});
        return true;
    }

    /**
     * Queries Constants.MASTER_TABLE for an entry of type 'table' with this name; true only when
     * such a row exists, false on any failure.
     */
    private static boolean tableExists(String table) {
        Cursor cursor = null;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            if ((cursor = database.query(Constants.MASTER_TABLE, null, "type = 'table' and name = ?",
                    new String[]{table}, null, null, null)) == null) {
                return false;
            }
            return cursor.moveToFirst();
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_738, new Object[]{Constants.MASTER_TABLE, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return false;
    }

    /**
     * Each delete method removes, per ContentValues in list, the row identified by the named
     * columns, the last of which is the type column filled from type.
     */
    public static boolean deleteApValues(List<ContentValues> list, int type) {
        return deleteValuesByColumns(list, "sd183542047232343936", type,
                new String[]{"sd50504035", "sd3350504035", "sd3440515683"});
    }

    public static boolean deletePointsIndexValues(List<ContentValues> list, int type) {
        return deleteValuesByColumns(list, "sd183542536453436232343936", type, new String[]{"sd474640", "sd3440515683"});
    }

    public static boolean deletePointsValues(List<ContentValues> list, int type) {
        return deleteValuesByColumns(list, "sd1835421332514046453243232343936", type,
                new String[]{"sd474640", "sd373645343623234393619564736"});
    }

    public static boolean deleteAssistApValues(List<ContentValues> list, int type) {
        return deleteValuesByColumns(list, "sd18354205050405051047232343936", type,
                new String[]{"sd50504035", "sd3350504035", "sd3440515683"});
    }

    public static boolean deleteAssistCellValues(List<ContentValues> list, int type) {
        return deleteValuesByColumns(list, "sd183542050504050512364343232343936", type,
                new String[]{"sd474640", "sd34364343", "sd3440515683"});
    }

    // The last column always takes the type; the others are read from the values.
    private static String[] extractWhereArgs(ContentValues values, int type, String... columns) {
        // Example: columns [a, b, sd3440515683], values {a: "x", b: "y"} and type 3 give ["x",
        // "y", "3"]. ContentValues.getAsString returns null for a key it does not hold.
        String[] whereArgs = new String[columns.length];
        int length = whereArgs.length;
        for (int i = 0; i < length - 1; i++) {
            whereArgs[i] = values.getAsString(columns[i]);
        }
        whereArgs[length - 1] = String.valueOf(type);
        return whereArgs;
    }

    /**
     * Builds the where text once, then deletes once per ContentValues in a single transaction.
     * Example: columns [sd474640, sd3440515683] give "sd474640 = ? and sd3440515683 = ?". Returns
     * true after commit however many rows were removed; any exception, a null list included, is
     * reported to CrashHandler, rolls back and returns false.
     */
    private static boolean deleteValuesByColumns(List<ContentValues> list, String table, int type, String... columns) {
        if (DatabaseHelper.getInstance() == null) {
            return false;
        }
        SQLiteDatabase database = null;
        try {
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            transacting = true;
            database.beginTransaction();
            StringBuilder where = new StringBuilder();
            int length = columns.length;
            for (int i = 0; i < length; i++) {
                where.append(columns[i]).append(" = ?");
                // " and " goes between columns but not after the last, so n columns give n
                // placeholders joined by n-1 conjunctions.
                if (i != length - 1) {
                    where.append(" and ");
                }
            }
            int count = 0;
            for (ContentValues values : list) {
                database.delete(table, where.toString(), extractWhereArgs(values, type, columns));
                count++;
            }
            // The logged count is the number of delete calls, one per ContentValues, not rows
            // removed.
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_795, new Object[]{table, Integer.valueOf(count)});
            database.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
            return false;
        } finally {
            endTransactionSafely(database);
            transacting = false;
        }
    }

    public static boolean deleteBeaconValues(List<ContentValues> list, int type) {
        return deleteValuesByColumns(list, "sd18354213632344645232343936", type,
                new String[]{"sd333632344645", "sd3440515683"});
    }

    public static boolean deleteBssidValues(List<ContentValues> list, int type) {
        return deleteValuesByColumns(list, "sd18354214336232343936", type, new String[]{"sd3350504035", "sd3440515683"});
    }

    /**
     * Flattens scored objects, each with an AP-info list under Constants.KEY_AP_INFOS, into one
     * row per info: plain ssid, XOR-encrypted bssid without colons, XOR-encrypted cell id, the
     * object's score as text, and the type. The batch is one transaction; a negative row id, or an
     * exception such as a non-object info element, rolls it back and returns false, exceptions
     * also going to CrashHandler. An empty array returns false, unlike the inserters that return
     * true for empty input. The success log includes the table's total row count after the insert.
     */
    public static boolean insertScanResults(JSONArray array, int type, String source) {
        if (array.length() == 0) {
            return false;
        }
        if (DatabaseHelper.getInstance() == null) {
            return false;
        }
        SQLiteDatabase database = null;
        try {
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            transacting = true;
            int length = array.length();
            int count = 0;
            SQLiteStatement statement = database.compileStatement(ApTable.insertSql());
            database.beginTransaction();
            for (int i = 0; i < length; i++) {
                JSONObject object;
                if ((object = array.optJSONObject(i)) != null) {
                    double score = object.optDouble(Constants.KEY_SCORE);
                    JSONArray infos;
                    if ((infos = object.optJSONArray(Constants.KEY_AP_INFOS)) != null) {
                        int infoCount = infos.length();
                        for (int j = 0; j < infoCount; j++) {
                            JSONObject info = infos.optJSONObject(j);
                            String cellId = info.optString(ApCacheParser.cellIdKey);
                            String ssid = info.optString(ApCacheParser.ssidKey);
                            // Colons are removed but case is kept: "AA:bb" becomes "AAbb" before
                            // encryption.
                            String bssid = info.optString(ApCacheParser.bssidKey).replace(":", "");
                            statement.bindString(1, ssid);
                            statement.bindString(2, CryptoUtils.encryptXor(bssid));
                            statement.bindString(3, CryptoUtils.encryptXor(cellId));
                            statement.bindString(4, String.valueOf(score));
                            statement.bindLong(5, type);
                            long rowId = statement.executeInsert();
                            count++;
                            if (rowId < 0L) {
                                return false;
                            }
                        }
                    }
                }
            }
            database.setTransactionSuccessful();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_732, new Object[]{source, Integer.valueOf(count),
                    Long.valueOf(countRows("sd183542047232343936", null))});
        } catch (Throwable e) {
            CrashHandler.getInstance().reportException(e);
            return false;
        } finally {
            endTransactionSafely(database);
            transacting = false;
        }
        return true;
    }

    /**
     * Inserts ApInfo entries through the same ApTable statement, binding ssid, bssid and poiId
     * exactly as given, without encryption, plus the ratio as text and the type. A -1 from
     * executeInsert, or a null field rejected by bindString, resets count to 0, reports to
     * CrashHandler and rolls back. True only when every entry went in; a null or empty list
     * returns false.
     */
    public static boolean insertApEntries(List<ApInfo> list, int type) {
        if (list != null && list.size() != 0) {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database = null;
            int count = 0;
            try {
                transacting = true;
                if ((database = DatabaseHelper.getDatabase()) == null) {
                    return false;
                }
                SQLiteStatement statement = database.compileStatement(ApTable.insertSql());
                database.beginTransaction();
                for (int i = 0; i < list.size(); i++) {
                    statement.bindString(1, list.get(i).ssid);
                    statement.bindString(2, list.get(i).bssid);
                    statement.bindString(3, list.get(i).poiId);
                    statement.bindString(4, String.valueOf(list.get(i).ratio));
                    statement.bindLong(5, type);
                    if (statement.executeInsert() == -1L) {
                        throw new Exception(DeviceInfo.getStringOrError(R.string.geek_sdk_log_1029, new Object[0]));
                    }
                    count++;
                }
                database.setTransactionSuccessful();
            } catch (Throwable e) {
                count = 0;
                CrashHandler.getInstance().reportException(e);
            } finally {
                endTransactionSafely(database);
                transacting = false;
            }
            return count == list.size();
        }
        return false;
    }

    /**
     * Inserts one row per flat JSON object whose keys are the column names themselves: ssid as
     * given, bssid and name XOR-encrypted, score as text, plus the type. Absent keys bind empty
     * strings through optString rather than failing. A non-object element makes optString throw,
     * which is reported to CrashHandler, rolls back and returns false, as does a negative row id.
     * An empty array returns false.
     */
    public static boolean insertZoneRecords(JSONArray array, int type, String source) {
        if (array.length() == 0) {
            return false;
        }
        if (DatabaseHelper.getInstance() == null) {
            return false;
        }
        SQLiteDatabase database = null;
        try {
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            transacting = true;
            int length = array.length();
            int count = 0;
            SQLiteStatement statement = database.compileStatement(ApTable.insertSql());
            database.beginTransaction();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                String poiId = object.optString("sd474640");
                String ssid = object.optString("sd50504035");
                String bssid = object.optString("sd3350504035");
                String score = object.optString("sd4932514046");
                statement.bindString(1, ssid);
                statement.bindString(2, CryptoUtils.encryptXor(bssid));
                statement.bindString(3, CryptoUtils.encryptXor(poiId));
                statement.bindString(4, score);
                statement.bindLong(5, type);
                long rowId = statement.executeInsert();
                count++;
                if (rowId < 0L) {
                    return false;
                }
            }
            database.setTransactionSuccessful();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_732, new Object[]{source, Integer.valueOf(count),
                    Long.valueOf(countRows("sd183542047232343936", null))});
            return true;
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
            return false;
        } finally {
            endTransactionSafely(database);
            transacting = false;
        }
    }

    /**
     * True when table has at least one row whose type column equals type, given as a string. The
     * table must have that column; otherwise the query throws, the error is logged, and false is
     * returned.
     */
    public static boolean rowExists(String table, String type) {
        if (DatabaseHelper.getInstance() == null) {
            return false;
        }
        boolean exists = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            if ((cursor = database.query(table, null, "sd3440515683 = ?", new String[]{type}, null, null,
                    null)) == null) {
                return false;
            }
            exists = cursor.moveToFirst();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_762, new Object[]{table, type, Boolean.valueOf(exists)});
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_761, new Object[]{table, type, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return exists;
    }

    /**
     * Deletes rows of the table insertArrayRecord writes whose name equals encryptXor(poi), the
     * same transform used on insert. An empty poi returns early, and a log line is written only
     * when rows were removed.
     */
    public static void deleteTagByName(String poi) {
        try {
            if (TextUtils.isEmpty(poi)) {
                return;
            }
            DatabaseHelper.getInstance();
            if (DatabaseHelper.getDatabase()
                    .delete("sd5034364536232343936", "sd474640 = ?", new String[]{CryptoUtils.encryptXor(poi)})
                    != 0) {
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_760, poi);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the shared helper only when no bulk writer has the transacting flag raised; otherwise
     * it returns without closing.
     */
    public static synchronized void releaseDatabaseIfIdle() {
        if (transacting) {
            return;
        }
        DatabaseHelper.closeInstance();
    }

    /**
     * Deletes tracking rows of the given type whose state column is 2 and whose time is strictly
     * before before. insertPoint writes state 0 and updateRecordType changes it, so only rows
     * moved to state 2 are affected.
     */
    public static void purgeBeforeTime(int type, long before) {
        SQLiteDatabase database;
        if ((database = getOpenDatabase()) == null) {
            return;
        }
        SdkLog.logMessage(new StringBuilder("准备删除类型为[").append(type)
                .append("]，状态为[2]且在[").append(before)
                .append("]时间前插入的埋点").toString());
        deleteWhere(database, "sd4533645511949323442404538",
                "sd365336455119564736 = ? and sd505132515250 = ? and sd514044365051324447 < ?",
                new String[]{String.valueOf(type), "2", String.valueOf(before)});
    }

    /**
     * Inserts a type-1 point at time unless a type-1 row already lies within 500 ms on either
     * side. Example: a stored row at 10000 blocks times 9500 through 10500 inclusive. True means
     * an insert was attempted; insertValues logs but does not report its own failure, and
     * existsNearTime reports false on errors, so a query failure also leads to an insert.
     */
    public static boolean recordEventIfAbsent(String label, long time) {
        if (!existsNearTime(time)) {
            insertPoint(label, 1, time);
            return true;
        }
        SdkLog.logMessage(new StringBuilder("存在该埋点：").append(time).toString());
        return false;
    }

    /**
     * New tracking rows start in state 0, the state queryIdsByType collects and purgeBeforeTime
     * leaves alone.
     */
    public static void insertPoint(String label, int type, long time) {
        ContentValues values = new ContentValues();
        values.put("sd365336455119564736", Integer.valueOf(type));
        values.put("sd514044365051324447", Long.valueOf(time));
        values.put("sd505132515250", Integer.valueOf(0));
        insertValues(label, new ContentValues[]{values});
    }

    /**
     * Inserts valuesList[0] into the tracking table with insertOrThrow and logs either the insert
     * or the failure with the label; nothing is returned to the caller.
     */
    private static void insertValues(String label, ContentValues... valuesList) {
        SQLiteDatabase database;
        if ((database = getOpenDatabase()) == null) {
            return;
        }
        int inserted = 0;
        try {
            for (int i = 0; i <= 0; i++) {
                database.insertOrThrow("sd4533645511949323442404538", null, valuesList[0]);
                inserted++;
            }
            SdkLog.logMessage(new StringBuilder("插入 1 个[").append(label).append("]数据").toString());
        } catch (Throwable e) {
            SdkLog.logMessage(new StringBuilder("插入第 ").append(inserted).append(" 个[")
                    .append(label).append("]时，发生异常:").append(e.toString()).toString());
        }
    }

    /**
     * Checks for any type-1 tracking row with time in the closed window [time - 500, time + 500].
     * An unavailable database or a query error returns false.
     */
    private static boolean existsNearTime(long time) {
        SQLiteDatabase database;
        if ((database = getOpenDatabase()) == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            if ((cursor = database.query("sd4533645511949323442404538", null,
                    "sd365336455119564736 = ? and sd514044365051324447 >= ? and sd514044365051324447 <= ?",
                    new String[]{"1", String.valueOf(time - 500L), String.valueOf(time + 500L)}, null, null,
                    null)) == null) {
                return false;
            }
            return cursor.moveToFirst();
        } catch (Throwable e) {
            SdkLog.logMessage(new StringBuilder("查询埋点时，发生异常:").append(e.toString()).toString());
            return false;
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
    }

    /**
     * Counts tracking rows of one type with start <= time < end. Example: start 0 and end 1000
     * include a row at 0 and exclude one at 1000. Returns 0 when the database is unavailable, and
     * the count so far, still 0, when the query throws.
     */
    public static int countRecordsInRange(String label, int type, long start, long end) {
        SQLiteDatabase database;
        if ((database = getOpenDatabase()) == null) {
            return 0;
        }
        int count = 0;
        Cursor cursor = null;
        try {
            if ((cursor = database.query("sd4533645511949323442404538", null,
                    "sd365336455119564736 = ? and sd514044365051324447 >= ? and sd514044365051324447 < ?",
                    new String[]{String.valueOf(type), String.valueOf(start), String.valueOf(end)}, null, null,
                    null)) == null) {
                return 0;
            }
            count = cursor.getCount();
            SdkLog.logMessage(new StringBuilder("[").append(label).append("]数据, 从 ")
                    .append(DeviceInfo.formatDateTime(start)).append(" 到 ")
                    .append(DeviceInfo.formatDateTime(end)).append(", 查询到类型为[")
                    .append(type).append("]的个数为：").append(count).toString());
        } catch (Throwable e) {
            SdkLog.logMessage(new StringBuilder("查询[").append(label)
                    .append("]时，发生异常:").append(e.toString()).toString());
            return count;
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return count;
    }

    /**
     * Sets the state column on the tracking rows chosen by the caller's where clause and
     * arguments; a null where changes every row. True means the update ran without an exception,
     * not that any row changed.
     */
    public static boolean updateRecordType(int state, String where, String... whereArgs) {
        SQLiteDatabase database;
        if ((database = getOpenDatabase()) == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("sd505132515250", Integer.valueOf(state));
        try {
            database.update("sd4533645511949323442404538", values, where, whereArgs);
            return true;
        } catch (Exception e) {
            SdkLog.logMessage(new StringBuilder("更新埋点数据时，发生异常:").append(e.toString()).toString());
            return false;
        }
    }

    /**
     * Single guard used by the tracking-table and exception-count methods: null unless the helper
     * exists and its database is present and open.
     */
    private static SQLiteDatabase getOpenDatabase() {
        if (DatabaseHelper.getInstance() == null) {
            return null;
        }
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return null;
        }
        if (!database.isOpen()) {
            return null;
        }
        return database;
    }

    /**
     * Groups the times of state-0 tracking rows into separate JSON arrays for types 1, 2 and 3
     * under KEY_TYPE_ONE, KEY_TYPE_TWO and KEY_TYPE_THREE. Other types are ignored, and a key is
     * present only when its type had at least one row. Returns null when no state-0 row exists or
     * on failure, so an empty object appears only when every such row has another type.
     */
    public static JSONObject queryIdsByType() {
        SQLiteDatabase database;
        if ((database = getOpenDatabase()) == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            if ((cursor = database.query("sd4533645511949323442404538", null, "sd505132515250 = ?",
                    new String[]{"0"}, null, null, null)) == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            JSONArray typeTwo = null;
            JSONArray typeThree = null;
            JSONArray typeOne = null;
            do {
                long time = cursor.getLong(cursor.getColumnIndex("sd514044365051324447"));
                int type;
                if ((type = cursor.getInt(cursor.getColumnIndex("sd365336455119564736"))) == 1) {
                    if (typeOne == null) {
                        typeOne = new JSONArray();
                    }
                    typeOne.put(time);
                } else if (type == 2) {
                    if (typeTwo == null) {
                        typeTwo = new JSONArray();
                    }
                    typeTwo.put(time);
                } else if (type == 3) {
                    if (typeThree == null) {
                        typeThree = new JSONArray();
                    }
                    typeThree.put(time);
                }
            } while (cursor.moveToNext());
            JSONObject object = new JSONObject();
            if (typeTwo != null) {
                object.put(Constants.KEY_TYPE_TWO, typeTwo);
            }
            if (typeThree != null) {
                object.put(Constants.KEY_TYPE_THREE, typeThree);
            }
            if (typeOne != null) {
                object.put(Constants.KEY_TYPE_ONE, typeOne);
            }
            return object;
        } catch (Throwable e) {
            SdkLog.logMessage(new StringBuilder("查询埋点数据时，发生异常:").append(e.toString()).toString());
            return null;
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
    }

    /**
     * Adds one history row with the XOR-encrypted poi, the XOR-encrypted trimmed JSON of array,
     * and time as a decimal string. Returns the row id, or 0 when array is null, the database is
     * unavailable, or the insert throws; the log records poi and whether it succeeded.
     */
    public static synchronized long insertArrayRecord(String poi, JSONArray array, long time) {
        long rowId = 0L;
        boolean inserted = false;
        SQLiteDatabase database;
        if (array != null && DatabaseHelper.getInstance() != null
                && (database = DatabaseHelper.getDatabase()) != null && database.isOpen()) {
            try {
                ContentValues values = new ContentValues();
                values.put("sd474640", CryptoUtils.encryptXor(poi));
                values.put("sd50343645363325132", CryptoUtils.encryptXor(array.toString().trim()));
                values.put("sd34434036455119404436", String.valueOf(time));
                rowId = database.insertOrThrow("sd5034364536232343936", null, values);
                inserted = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_768, new Object[]{poi, Boolean.valueOf(inserted)});
        return rowId;
    }

    /**
     * The query uses limit "0": no rows come back, but the cursor still lists the table's columns,
     * so getColumnIndex tells whether column exists. Example: for a table with columns a and b,
     * "b" gives true and "c" gives false. A missing table throws, is logged, and gives false.
     */
    public static boolean columnExists(SQLiteDatabase database, String table, String column) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            exists = (cursor = database.query(table, null, null, null, null, null, null, "0")) != null
                    && cursor.getColumnIndex(column) != -1;
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_758, new Object[]{table, column, Boolean.valueOf(exists)});
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_759, new Object[]{table, column, Log.getStackTraceString(e)});
            return exists;
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return exists;
    }

    /**
     * Looks in Constants.MASTER_TABLE for an entry of type 'index' with this name; true only when
     * one exists, false on any failure.
     */
    public static boolean indexExists(SQLiteDatabase database, String index) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            if ((cursor = database.query(Constants.MASTER_TABLE, null, "type = 'index' and name = ?",
                    new String[]{index}, null, null, null)) == null) {
                return false;
            }
            exists = cursor.moveToFirst();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_756, new Object[]{index, Boolean.valueOf(exists)});
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_757, new Object[]{index, Log.getStackTraceString(e)});
            return exists;
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return exists;
    }

    /**
     * Empties the table insertArrayRecord writes, only when the database is open; errors are
     * logged with that table's name.
     */
    public static void clearRecordsTable() {
        try {
            if (DatabaseHelper.getInstance() == null) {
                return;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return;
            }
            if (database.isOpen()) {
                clearTable(database, "sd5034364536232343936");
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_738,
                    new Object[]{"sd5034364536232343936", Log.getStackTraceString(e)});
        }
    }

    /**
     * Returns, in cursor order, the decrypted JSON array of each history row whose time is
     * strictly after now minus Config.HISTORY_RETENTION. Unlike most queries here, no matching
     * rows gives an empty JSONArray, while null means the helper or database is missing or closed.
     * A row whose text is not valid JSON after decrypting ends the loop, returning the arrays
     * gathered so far.
     */
    public static JSONArray queryRecordsAfter(long now) {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        JSONArray array = null;
        SQLiteDatabase database;
        if (helper != null && (database = DatabaseHelper.getDatabase()) != null && database.isOpen()) {
            Cursor cursor = null;
            String[] whereArgs = {String.valueOf(now - Config.HISTORY_RETENTION)};
            try {
                if ((cursor = database.query("sd5034364536232343936", null, "sd34434036455119404436 > ?", whereArgs,
                        null, null, null)) != null) {
                    array = new JSONArray();
                    if (cursor.moveToFirst()) {
                        do {
                            String value = cursor.getString(cursor.getColumnIndex("sd50343645363325132"));
                            array.put(new JSONArray(CryptoUtils.decryptXor(value)));
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DeviceInfo.closeQuietly(new Closeable[]{cursor});
            }
        }
        return array;
    }

    /**
     * True when at least one history row has a name equal to encryptXor(poi); false for no match,
     * no helper or database, or an error.
     */
    public static boolean hasRecordByKey(String poi) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            String encryptedPoi = CryptoUtils.encryptXor(poi);
            if ((cursor = database.query("sd5034364536232343936", null, "sd474640 = ?",
                    new String[]{encryptedPoi}, null, null, null)) == null) {
                return false;
            }
            exists = cursor.moveToFirst();
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_767, new Object[]{poi, Boolean.valueOf(exists)});
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739, new Object[]{Constants.LABEL_HISTORY, Log.getStackTraceString(e)});
        } finally {
            DeviceInfo.closeQuietly(new Closeable[]{cursor});
        }
        return exists;
    }

    /**
     * Removes scan-record rows whose plain timestamp is more than 1209600000 ms, 14 days, older
     * than now. Exceptions from delete are not caught here and reach the caller.
     */
    public static void deleteOutdatedScans() {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            int deleted = database.delete("sd1834364536114638", "sd49363446493519404436 < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - 1209600000L)});
            AuxLog.logMessage(new StringBuilder("删除场景识别过期数据:").append(deleted).toString());
        }
    }

    /**
     * Applies the same 14-day cutoff to the tracking table's time column; exceptions reach the
     * caller here as well.
     */
    public static void deleteOutdatedEvents() {
        SQLiteDatabase database;
        if (DatabaseHelper.getInstance() != null && (database = DatabaseHelper.getDatabase()) != null
                && database.isOpen()) {
            int deleted = database.delete("sd4533645511949323442404538", "sd514044365051324447 < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - 1209600000L)});
            AuxLog.logMessage(new StringBuilder("删除过期数据:").append(deleted).toString());
        }
    }

    /**
     * Empties the tables behind purgeApType, purgePointsIndexType and purgeCellType, their bak
     * copies, and the keyword table clearLocationTable empties. Each clearTable call catches its
     * own failure, so one failing table does not stop the others. The bssid, beacon, assist,
     * event, exception, tracking and history tables are not touched.
     */
    public static void clearAllTables() {
        if (DatabaseHelper.getInstance() == null) {
            return;
        }
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return;
        }
        clearTable(database, "sd183542047232343936");
        clearTable(database, "sd183542047232343936bak");
        clearTable(database, "sd183542536453436232343936");
        clearTable(database, "sd183542536453436232343936bak");
        clearTable(database, "sd183542236434336232343936");
        clearTable(database, "sd183542236434336232343936bak");
        clearTable(database, "sd183542181883232343936");
    }

    /**
     * Lists the distinct non-zero type values present in the points-index backup table, as used by
     * restoreBoundaryType. An empty list covers no helper, no database, no rows and errors; a zero
     * type is skipped.
     */
    public static List<Integer> queryBackupTypes() {
        List<Integer> list = new ArrayList<>();
        if (DatabaseHelper.getInstance() == null) {
            return list;
        }
        SQLiteDatabase database;
        if ((database = DatabaseHelper.getDatabase()) == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            if ((cursor = database.query(true, "sd183542536453436232343936bak", new String[]{"sd3440515683"}, null,
                    null, null, null, null, null, null)) == null) {
                return list;
            }
            if (cursor.moveToFirst()) {
                do {
                    int type;
                    if ((type = cursor.getInt(cursor.getColumnIndex("sd3440515683"))) != 0) {
                        list.add(Integer.valueOf(type));
                    }
                } while (cursor.moveToNext());
            }
            return list;
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_739,
                    new Object[]{"sd183542536453436232343936bak", Log.getStackTraceString(e)});
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For each non-null group, inserts one row per non-null WifiRecord in its apList, binding the
     * group's apKey, the record's ssid and bssid exactly as given, and the type. Everything runs
     * in one transaction, so a negative row id or an exception rolls back all rows and returns
     * false. A null or empty list returns true.
     */
    public static boolean insertAssistApGroups(List<ApCacheParser.ApCacheChange.ApCacheGroup> list, int type) {
        if (list != null && list.size() != 0) {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            transacting = true;
            SQLiteStatement statement = database.compileStatement(AssistApIndexTable.insertSql());
            try {
                int count = 0;
                database.beginTransaction();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ApCacheParser.ApCacheChange.ApCacheGroup group;
                    if ((group = list.get(i)) != null) {
                        String apKey = group.apKey;
                        List<WifiRecord> records;
                        if ((records = group.apList) != null) {
                            for (WifiRecord record : records) {
                                if (record != null) {
                                    statement.bindString(1, apKey);
                                    statement.bindString(2, record.ssid);
                                    statement.bindString(3, record.bssid);
                                    statement.bindLong(4, type);
                                    long rowId = statement.executeInsert();
                                    count++;
                                    if (rowId < 0L) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                database.setTransactionSuccessful();
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_747,
                        new Object[]{Constants.LABEL_AP_GROUP, "", Integer.valueOf(count)});
            } catch (Exception e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_746,
                        new Object[]{Constants.LABEL_AP_GROUP, "", Log.getStackTraceString(e)});
                return false;
            } finally {
                endTransactionSafely(database);
                transacting = false;
            }
            return true;
        }
        return true;
    }

    /**
     * Same batch as insertAssistApGroups but over each group's cellList, inserting apKey, the cell
     * string and the type; empty cell strings are skipped rather than failing. A negative row id
     * or an exception rolls back and returns false, and null or empty input returns true.
     */
    public static boolean insertAssistCellGroups(List<ApCacheParser.ApCacheChange.ApCacheGroup> list, int type) {
        if (list != null && list.size() != 0) {
            if (DatabaseHelper.getInstance() == null) {
                return false;
            }
            SQLiteDatabase database;
            if ((database = DatabaseHelper.getDatabase()) == null) {
                return false;
            }
            transacting = true;
            SQLiteStatement statement = database.compileStatement(AssistCellIndexTable.insertSql());
            try {
                int count = 0;
                database.beginTransaction();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ApCacheParser.ApCacheChange.ApCacheGroup group;
                    if ((group = list.get(i)) != null) {
                        String apKey = group.apKey;
                        List<String> cells;
                        if ((cells = group.cellList) != null) {
                            for (String cell : cells) {
                                if (!TextUtils.isEmpty(cell)) {
                                    statement.bindString(1, apKey);
                                    statement.bindString(2, cell);
                                    statement.bindLong(3, type);
                                    long rowId = statement.executeInsert();
                                    count++;
                                    if (rowId < 0L) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                database.setTransactionSuccessful();
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_747,
                        new Object[]{Constants.LABEL_AP_CELL, "", Integer.valueOf(count)});
            } catch (Exception e) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_746,
                        new Object[]{Constants.LABEL_AP_CELL, "", Log.getStackTraceString(e)});
                return false;
            } finally {
                endTransactionSafely(database);
                transacting = false;
            }
            return true;
        }
        return true;
    }

    /**
     * Fallback test findMatchingPoint calls only when the point lies outside a candidate polygon.
     * It receives the point, the polygon vertices, the row's parsed category list (null when the
     * row has none) and the row's name; a TRUE result makes that row the match and stops the scan.
     */
    public interface PointMatcher<T> {
        T match(double latitude, double longitude, List<LatLng> polygon, JSONArray categories, String poiId);
    }

    /**
     * Converts the row the cursor is on; queryOne calls it once on the first row and closes the
     * cursor right after it returns.
     */
    public interface CursorMapper<T> {
        T map(Cursor cursor);
    }
}
