/*
 * Lifecycle strategy that takes each ScanReport and, through processScanResults, decides how
 * WifiAp results feed a ScanListener.
 */
package com.lorleza.geek.sdk.listener;

import com.lorleza.geek.sdk.model.ScanReport;
import com.lorleza.geek.sdk.model.WifiAp;

import java.util.concurrent.CopyOnWriteArrayList;

public interface ScanStrategy extends Lifecycle {
    void onResult(ScanReport scanReport);

    boolean processScanResults(CopyOnWriteArrayList<WifiAp> results, ScanListener scanListener);

    void reset();

    void release();
}
