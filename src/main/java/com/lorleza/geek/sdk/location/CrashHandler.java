/*
 * Counts recurring exceptions by stack-trace text and stores them in the exception table through
 * DatabaseUtil. It is reached through uncaughtException, where HandlerManager installs it on its
 * threads, and through reportException for errors the code catches itself. Both paths lead to the
 * synchronized recordException. That method keeps an LRU of CellStat entries, each holding count
 * (the value last written to the table) and errors (the running total). The table is written only
 * for a new trace, on eviction, or once a trace has drifted enough. destroy releases the cache and
 * drops the singleton, so the next getInstance builds a fresh one.
 */
package com.lorleza.geek.sdk.location;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.model.CellCache;
import com.lorleza.geek.sdk.model.CellStat;
import com.lorleza.geek.sdk.cache.LruEntry;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;

/**
 * 补偿处理异常类，应用的兜底类，未被捕获的异常就会被这里捕获
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static volatile CrashHandler instance = null;

    /**
     * Keyed by the stack trace's hashCode; set to null by releaseCache.
     */
    private CellCache lruCache = new CellCache();

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    private CrashHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String cause = "当前异常线程：" + thread.getName();
        if (thread != null && !TextUtils.isEmpty(thread.getName()) && throwable != null) {
            recordException(throwable, thread.getName());
            HandlerManager hManager = HandlerManager.getInstance();
            if (hManager != null) {
                hManager.quitThreadByName(thread.getName());
            }
        }
    }

    /**
     * 在程序中上传发生的异常，需要利用此方法上报
     *
     * @param throwable 异常对象
     */
    public final void reportException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        String threadName = Thread.currentThread().getName();
        // Exceptions on threads with empty names are dropped without being recorded.
        if (TextUtils.isEmpty(threadName)) {
            return;
        }
        recordException(throwable, threadName);
    }

    /**
     * 利用LRU管理异常信息和出现次数，必要时写入异常表
     *
     * @param throwable  异常对象
     * @param threadName 异常的线程名称
     */
    private synchronized void recordException(Throwable throwable, String threadName) {
        // Checked before every record: once the table holds more than 50 rows it is emptied
        // completely.
        if (DatabaseUtil.countExceptionRows() > 50) {
            DatabaseUtil.clearExceptionRows();
        }
        try {
            String stackTrace = DeviceInfo.stackTraceToString(throwable);
            if (TextUtils.isEmpty(stackTrace)) {
                return;
            }
            CellCache cacheLocal = lruCache;
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_233, stackTrace);
            // Traces with equal hashCode share one counter and one table row.
            int hashcode = stackTrace.hashCode();
            // 先去LRU队列中找
            SdkLog.logMessage("LRU查找当前捕捉的异常hashcode: " + hashcode);
            CellStat hashObj = cacheLocal.cache.get(hashcode);
            // LRU中没有该异常
            if (hashObj == null) {
                // 决定是否需要向异常表中插入数据
                int originCount = DatabaseUtil.getExceptionCount(hashcode);
                hashObj = new CellStat();
                // If the table already shows 3, the entry starts with count 3 and errors 4, so the
                // extra occurrence is written on a later update or on eviction.
                if (originCount > 0) {
                    hashObj.count = originCount;
                    hashObj.errors = originCount + 1;
                    AuxLog.logMessage("异常表有该缓存：originCount = " + hashObj.count + ", currentCount = " + hashObj.errors);
                } else {
                    AuxLog.logMessage("异常表没有该缓存：" + hashcode);
                    hashObj.count = 1;
                    hashObj.errors = 1;
                    DatabaseUtil.insertExceptionRecord(threadName, stackTrace, hashcode);
                }

                // 更新了基础数据，更新一下时间
                hashObj.timestamp = SystemClock.elapsedRealtime();
                // 添加到LRU，同时移除失效的那个对象
                SdkLog.logMessage("LRU添加当前捕捉的异常hashcode: " + hashcode);
                // A non-null return from put is the entry pushed out to make room; its key is
                // copied into hash so the table row can be updated.
                LruEntry evicted = cacheLocal.cache.put(hashcode, hashObj);
                CellStat old = null;
                if (evicted != null) {
                    old = (CellStat) evicted.value;
                    old.hash = (Integer) evicted.key;
                }
                if (old != null) {
                    // 当前次数大于表中的次数，也要向表中更新
                    if (old.errors > old.count) {
                        AuxLog.logMessage("移除时，需要更新表hashCode=" + old.hash + "，count = " + old.errors);
                        DatabaseUtil.updateCountByHash(old.hash, old.errors);
                    }
                }
            } else {
                // A cached trace with count 1 reaches errors 13 on its twelfth repeat; the gap of
                // 12 is over 10, so the table is updated at once.
                hashObj.errors++;
                int nErrorCount = hashObj.errors - hashObj.count;
                boolean bNeedUpdate = false;
                if (nErrorCount > 0) {
                    if (nErrorCount > 10) {
                        bNeedUpdate = true;
                    } else {
                        boolean bChecked = false;
                        // 时间差10分钟，或者次数大于10，则需要向表中更新
                        if (hashObj.timestamp > 0) {
                            // With a gap of 1 to 10, the table is written only when more than
                            // 600,000 ms (ten minutes) of elapsedRealtime have passed since the
                            // last write or insert.
                            bChecked = ((SystemClock.elapsedRealtime() - hashObj.timestamp) > 600 * 1000);
                        }
                        if (bChecked) {
                            bNeedUpdate = true;
                        }
                    }
                }
                if (bNeedUpdate) {
                    AuxLog.logMessage("捕捉时，需要更新表hashCode=" + hashcode + "，count = " + hashObj.errors);
                    DatabaseUtil.updateCountByHash(hashcode, hashObj.errors);
                    // 更新覆盖原来的缓存
                    hashObj.count = hashObj.errors;
                    // 更新一下时间
                    hashObj.timestamp = SystemClock.elapsedRealtime();
                }
            }
        } catch (Exception e) {
            AuxLog.logMessage("处理异常：" + e.toString());
        }
    }

    /**
     * 释放LRU
     */
    private synchronized void releaseCache() {
        try {
            if (lruCache != null) {
                lruCache.cache.clear();
            }
        } catch (Exception e) {
        }
        lruCache = null;
    }

    /**
     * This locks on the class, not the instance, so a recordException already running on the old
     * instance can overlap with it.
     */
    public synchronized static void destroy() {
        if (instance != null) {
            instance.releaseCache();
            instance = null;
        }
    }
}
