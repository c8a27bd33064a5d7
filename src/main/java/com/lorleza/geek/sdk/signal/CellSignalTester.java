/*
 * Reads the base-station signal test settings from Config.testCellSignalConfig and loads saved
 * test records from a backup file. In that JSON array, index 0 is the switch and index 1 the
 * interval. The static lock is shared with CellTestCallback, which saves to the same file key, so
 * readSavedData waits on it.
 */
package com.lorleza.geek.sdk.signal;

import android.text.TextUtils;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.thread.BackupFiles;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

public final class CellSignalTester {
    public static String logPrefix = "【Base station signal test】";

    private static final String FILE_KEY = "sd343643431840384532433325132";
    /**
     * Both readSavedData and the saving callback wait at most 500 ms for it and give up silently.
     */
    static final ReentrantLock lock = new ReentrantLock();
    private final int retryLimit = 100;


    /**
     * Returns element 0, or 0 when the config is empty, cannot be parsed or is an empty array.
     */
    public static int getTestCellSignalSwitch() {
        JSONArray jsonArray;
        try {

            if (!TextUtils.isEmpty(Config.testCellSignalConfig) && (jsonArray = new JSONArray(Config.testCellSignalConfig)).length() > 0) {
                return jsonArray.optInt(0);
            }
        } catch (Exception e2) {
            new StringBuilder("getTestCellSignalSwitch : ").append(e2.toString());
        }
        return 0;
    }


    /**
     * Needs at least two elements; otherwise, or on a parse error, returns 30 * 60 * 1000 =
     * 1,800,000.
     */
    public static long getTestCellSignalInterval() {
        JSONArray jsonArray;
        try {

            if (!TextUtils.isEmpty(Config.testCellSignalConfig) && (jsonArray = new JSONArray(Config.testCellSignalConfig)).length() >= 2) {
                return (long) jsonArray.optInt(1);
            }
        } catch (Exception e2) {
            new StringBuilder("getTestCellSignalInterval : ").append(e2.toString());
        }
        return 30 * 60 * 1000;
    }


    /**
     * Returns null when the lock is not gained within 500 ms, the thread is interrupted, or the
     * read fails.
     */
    public static JSONArray readSavedData() {
        JSONArray jSONArray = null;
        try {
            if (lock.tryLock(500, TimeUnit.MILLISECONDS)) {
                try {
                    jSONArray = BackupFiles.readJsonArray(FILE_KEY);
                } catch (Exception e) {
                    return jSONArray;
                } finally {
                    lock.unlock();
                }
            }
        } catch (InterruptedException e3) {
        }
        return jSONArray;
    }
}
