/*
 * Collects scan results into an AccessPoint list, with string filters that callers can add,
 * replace, test and clear.
 */
package com.lorleza.geek.sdk.listener;

import com.lorleza.geek.sdk.codec.measure.Batch;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.ScanReport;

import java.util.List;

public interface ScanListener {
    void addFilter(String str);

    void clearResults();

    List<AccessPoint> getApList();

    boolean hasFilter(String str);

    void reportScanResult(Batch batch, ScanReport scanReport);

    void setFilters(List<String> list);
}
