/*
 * Records screen-on and screen-off points in the database, capping each kind per day at
 * Config.maxScreenEventsPerDay, and records a boot point. recordBoot and restoreDailyState reload
 * a day's counts from the database; the record methods increment those counts and update the limit
 * flags. getPendingStats, markFlushed and markReported move stored records through values 0, 1 and
 * 2 of one column: 0 to 1, 1 back to 0, and 1 to 2.
 */
package com.lorleza.geek.sdk.event;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;

import org.json.JSONObject;

public class ScreenCounter {
    /**
     * volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile ScreenCounter instance = null;

    private int brightCount = 0;
    private int darkCount = 0;
    private boolean brightLimited = false;
    private boolean darkLimited = false;

    public static ScreenCounter getInstance() {
        if (instance == null) {
            synchronized (ScreenCounter.class) {
                if (instance == null) {
                    instance = new ScreenCounter();
                }
            }
        }
        return instance;
    }

    public synchronized void recordBoot() {
        // Boot time is the wall clock minus the time since boot; for example, now 1,000,000 ms
        // with 400,000 ms of uptime gives 600,000.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        SdkLog.logMessage("开机时间：" + bootTime + " => " + DeviceInfo.formatDateTime(bootTime));
        // Older type-1 records are purged only when recordEventIfAbsent reports that it stored
        // this boot time.
        if (DatabaseUtil.recordEventIfAbsent("开机埋点", bootTime)) {
            DatabaseUtil.purgeBeforeTime(1, bootTime);
        }
        loadDailyCounts(DeviceInfo.parseDateToMillis(DeviceInfo.getCurrentDate()));
        // Puts any records left at 1 back to 0.
        markFlushed();
    }

    public synchronized void recordBrightScreen() {
        if (brightLimited) {
            SdkLog.logMessage("当前亮屏埋点次数受限制，不记录");
            return;
        }
        long now = System.currentTimeMillis();
        DatabaseUtil.insertPoint("亮屏埋点", 2, now);
        brightCount++;
        updateBrightLimit();
    }

    public synchronized void recordDarkScreen() {
        if (darkLimited) {
            SdkLog.logMessage("当前息屏埋点次数受限制，不记录");
            return;
        }
        long now = System.currentTimeMillis();
        DatabaseUtil.insertPoint("息屏埋点", 3, now);
        darkCount++;
        updateDarkLimit();
    }

    /**
     * Re-evaluates only the flags that are set, so a raised limit can clear them; a flag that is
     * clear is only set by the next record call.
     */
    public synchronized void refreshLimits() {
        if (brightLimited) {
            updateBrightLimit();
        }
        if (darkLimited) {
            updateDarkLimit();
        }
    }

    private void loadDailyCounts(long dayStart) {
        // Counts fall in the 24-hour window that starts at dayStart.
        brightCount = DatabaseUtil.countRecordsInRange("亮屏埋点", 2, dayStart, dayStart + 86400000L);
        darkCount = DatabaseUtil.countRecordsInRange("息屏埋点", 3, dayStart, dayStart + 86400000L);
        updateBrightLimit();
        updateDarkLimit();
    }

    public synchronized JSONObject getPendingStats() {
        JSONObject ids = DatabaseUtil.queryIdsByType();
        if (ids == null) {
            return null;
        }
        // Returns null when the 0-to-1 update fails, even though ids were read.
        if (!DatabaseUtil.updateRecordType(1, "sd505132515250 = ?", new String[]{"0"})) {
            return null;
        }
        return ids;
    }

    public synchronized void markFlushed() {
        DatabaseUtil.updateRecordType(0, "sd505132515250 = ?", new String[]{"1"});
    }

    public synchronized void markReported() {
        DatabaseUtil.updateRecordType(2, "sd505132515250 = ?", new String[]{"1"});
    }

    private void updateDarkLimit() {
        darkLimited = darkCount >= Config.maxScreenEventsPerDay;
    }

    private void updateBrightLimit() {
        brightLimited = brightCount >= Config.maxScreenEventsPerDay;
    }

    public synchronized void restoreDailyState(String dateText) {
        if (TextUtils.isEmpty(dateText)) {
            return;
        }
        long day = DeviceInfo.parseDateToMillis(dateText);
        loadDailyCounts(day);
        DatabaseUtil.purgeBeforeTime(2, day);
    }

    /**
     * Drops the singleton, so the next getInstance creates a fresh one with zero counts and no
     * limits.
     */
    public static synchronized void reset() {
        instance = null;
    }
}
