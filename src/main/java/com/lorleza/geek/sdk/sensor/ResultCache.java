/*
 * Keeps the last scan sample list and a set of lists keyed by tag, and compares a new list against
 * either through one MotionDetector configured from Config. The single instance comes from
 * InstanceHolder. While enabled is false, the setters and clear do nothing and both comparisons
 * return true without calling the detector.
 */
package com.lorleza.geek.sdk.sensor;

import android.util.ArrayMap;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.model.MotionDetector;
import com.lorleza.geek.sdk.model.ScanSample;

import java.util.List;
import java.util.Map;

/**
 * 扫描结果ACACHE
 */
public final class ResultCache {

    private final MotionDetector matcher = new MotionDetector();
    /**
     * Holds the caller's own list, not a copy; clear empties that list object as well as dropping
     * the reference.
     */
    private List<ScanSample> cachedList;

    private final Map<String, List<ScanSample>> cacheMap = new ArrayMap<String, List<ScanSample>>();
    public boolean enabled;

    private ResultCache() {
    }

    public final synchronized void setCache(final List<ScanSample> list) {
        if (!enabled) {
            return;
        }
        cachedList = list;
    }

    public final synchronized void putCache(final String tag, final List<ScanSample> list) {
        if (!enabled) {
            return;
        }
        cacheMap.put(tag, list);
    }

    /**
     * Returns the detector's isMoving result for the cached list and the new one; if nothing is
     * cached, null is passed on as the cached list.
     */
    public final boolean isSameAsCache(final List<ScanSample> list) {
        if (!enabled) {
            return true;
        }
        return compareLists(cachedList, list);
    }

    public final boolean isSameAsKeyedCache(final String tag, final List<ScanSample> list) {
        if (!enabled) {
            return true;
        }
        // An unknown tag gives null as the cached list for the comparison.
        final List<ScanSample> cache;
        synchronized (this) {
            cache = cacheMap.get(tag);
        }
        return compareLists(cache, list);
    }

    private synchronized boolean compareLists(final List<ScanSample> cache, final List<ScanSample> list) {
        // A single detector instance is reconfigured for every comparison, on both compare paths,
        // so configure and isMoving run under the lock.
        matcher.configure(Config.scanCompareThreshold, Config.scanCompareCount, cache, list);
        return matcher.isMoving();
    }

    /**
     * Works whether or not caching is enabled; a null tag is ignored.
     */
    public final synchronized void removeCache(final String tag) {
        if (tag == null) {
            return;
        }
        cacheMap.remove(tag);
    }

    public final synchronized void clear() {
        if (!enabled) {
            return;
        }
        cacheMap.clear();
        if (cachedList != null) {
            cachedList.clear();
        }
        cachedList = null;
    }

    public static final class InstanceHolder {

        private static final ResultCache INSTANCE = new ResultCache();

        public static ResultCache getInstance() {
            return INSTANCE;
        }
    }
}
