/*
 * Filters each Wi-Fi result list down to the entries whose ssid ScanCache scores, and passes them
 * to the listener as one Batch with a ScanReport that names this strategy. pending holds that
 * report until onResult returns it, and processScanResults reports nothing in between.
 */
package com.lorleza.geek.sdk.e.a.strategy;

import com.lorleza.geek.sdk.codec.measure.Batch;
import com.lorleza.geek.sdk.e.a.cache.ScanCache;
import com.lorleza.geek.sdk.listener.ScanStrategy;
import com.lorleza.geek.sdk.listener.ScanListener;
import com.lorleza.geek.sdk.model.ScanReport;
import com.lorleza.geek.sdk.model.WifiAp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Primary BLE strategy: picks the scanned devices the device table lists and reports them as one
 * batch. Nothing new is reported while the previous report waits for its result.
 */
public final class ApSelector implements ScanStrategy {
    /**
     * Cleared only by onResult with the same object, compared by reference, or by any lifecycle
     * call; if the result never arrives, processScanResults keeps returning false.
     */
    private ScanReport pending;

    @Override
    public boolean processScanResults(CopyOnWriteArrayList<WifiAp> results, ScanListener listener) {
        if (pending != null || results == null || results.isEmpty()) {
            return false;
        }
        List<WifiAp> known = new ArrayList<>();
        for (WifiAp ap : results) {
            if (ScanCache.getInstance().getScore(ap.ssid) != null) {
                known.add(ap);
            }
        }
        if (known.isEmpty()) {
            return false;
        }
        Batch batch = new Batch();
        batch.items = known;
        ScanReport report = new ScanReport();
        report.strategy = this;
        report.bluetoothOn = true;
        report.timestamp = System.currentTimeMillis();
        // Set before reporting so a result delivered during reportScanResult itself is matched and
        // clears it.
        pending = report;
        listener.reportScanResult(batch, report);
        return true;
    }

    @Override
    public void onResult(ScanReport scanReport) {
        if (scanReport == pending) {
            pending = null;
        }
    }

    @Override
    public void start() {
        pending = null;
    }

    @Override
    public void stop() {
        pending = null;
    }

    @Override
    public void reset() {
        pending = null;
    }

    @Override
    public void release() {
        pending = null;
    }
}
