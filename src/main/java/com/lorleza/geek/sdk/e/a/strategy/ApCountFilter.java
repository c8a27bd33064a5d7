/*
 * Counts, per shop id from the listener's list, the scan rounds in which no device known to
 * ScanCache was seen, and hands the ids that ran out of rounds to listener.setFilters in one call.
 * A round with any known device wipes the counts of all listed shops and re-adds them with
 * addFilter. The lifecycle methods only empty the counts.
 */
package com.lorleza.geek.sdk.e.a.strategy;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.e.a.cache.ScanCache;
import com.lorleza.geek.sdk.listener.ScanStrategy;
import com.lorleza.geek.sdk.listener.ScanListener;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.ScanReport;
import com.lorleza.geek.sdk.model.WifiAp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Secondary BLE strategy for the shops already found: while listed devices are seen the shops are
 * kept; after Config.bleMaxScanRounds rounds without one, the shops the device is moving away
 * from are dropped. True while some shop is being counted or was dropped.
 */
public final class ApCountFilter implements ScanStrategy {
    /**
     * Consecutive missed rounds per shop id; an id leaves it when seen, when dropped, or when a
     * lifecycle call clears it.
     */
    private final Map<String, Integer> misses = new ConcurrentHashMap<>();

    @Override
    public boolean processScanResults(CopyOnWriteArrayList<WifiAp> results, ScanListener listener) {
        List<AccessPoint> shops = listener.getApList();
        if (shops == null || shops.isEmpty()) {
            return false;
        }
        boolean seen = false;
        if (results != null) {
            for (WifiAp ap : results) {
                if (ScanCache.getInstance().getScore(ap.ssid) != null) {
                    seen = true;
                    break;
                }
            }
        }
        List<String> gone = new ArrayList<>();
        for (AccessPoint shop : shops) {
            String shopId = shop.shopId;
            if (seen) {
                misses.remove(shopId);
                listener.addFilter(shopId);
                continue;
            }
            Integer count = misses.get(shopId);
            // With bleMaxScanRounds 3 the stored count goes 1, then 2, and the third miss drops
            // the shop if the listener has its filter; without the filter the count keeps growing.
            int rounds = count == null ? 1 : count + 1;
            if (rounds >= Config.bleMaxScanRounds && listener.hasFilter(shopId)) {
                misses.remove(shopId);
                gone.add(shopId);
            } else {
                misses.put(shopId, rounds);
            }
        }
        if (!gone.isEmpty()) {
            listener.setFilters(gone);
        }
        // Also true while counts remain for shops no longer in the list, since only listed ids are
        // removed.
        return !misses.isEmpty() || !gone.isEmpty();
    }

    @Override
    public void onResult(ScanReport scanReport) {
    }

    @Override
    public void start() {
        misses.clear();
    }

    @Override
    public void stop() {
        misses.clear();
    }

    @Override
    public void reset() {
        misses.clear();
    }

    @Override
    public void release() {
        misses.clear();
    }
}
