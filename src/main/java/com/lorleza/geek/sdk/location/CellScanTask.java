/*
 * Runs on handler 1 once every per-SIM callback of requestSimCellInfo has answered, and re-reads
 * getAllCellInfo through parseCellInfos. It records the cells against the current scene in
 * ReportManager.cellRecords. It also purges expired entries from CellManager.blockedCellTimes and
 * removes cells that are still blocked. Without a usable cached cell it reports failure, when
 * asked to, and calls CellManager.assistLocation; otherwise a caller-driven request scans the
 * scene directly and a background one goes through onCellListUpdated.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.event.EventType;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.SceneCellRecord;
import com.lorleza.geek.sdk.model.CellEntry;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CellScanTask implements Runnable {
    /**
     * True when an SDK caller waits for an answer. Failures are then reported through
     * notifyCallback, and usable cells are scanned directly rather than through onCellListUpdated.
     */
    final boolean notifyFailure;
    final CellManager cellManager;

    CellScanTask(CellManager cellManager, boolean notifyFailure) {
        this.cellManager = cellManager;
        this.notifyFailure = notifyFailure;
    }

    @Override
    public final void run() {
        try {
            SdkLog.logResource(R.string.geek_sdk_log_533);
            List<CellEntry> cellInfos = null;
            if (DeviceInfo.hasFineLocationPermission(GeekManager.getInstance().context)) {
                // Relies on requestSimCellInfo having set telephonyManager before posting this
                // task.
                List<android.telephony.CellInfo> originCell = this.cellManager.telephonyManager.getAllCellInfo();
                if (originCell == null || originCell.isEmpty()) {
                    SdkLog.logResource(R.string.geek_sdk_log_534);
                } else {
                    cellInfos = this.cellManager.parseCellInfos(originCell);
                }
            }
            // Also reached when fine location permission is missing, since cellInfos then stays
            // null.
            if (cellInfos == null || cellInfos.isEmpty()) {
                if (this.notifyFailure) {
                    GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_CELL_EMPTY);
                }
                return;
            }
            // 记录当前场景下出现的基站
            ReportManager reportManager = ReportManager.getInstance();
            try {
                if (reportManager.cellRecords == null) {
                    reportManager.cellRecords = new ArrayList<>();
                }
                AccessPoint scene;
                // Recording needs an unpaused ReportManager and a current scene, and
                // SceneCellRecord equality drives contains and indexOf. A new record gets its
                // first- and last-seen times; a known one gets a new lastSeenTime and goes back at
                // the same index. The size check guards both branches, so once
                // Config.maxCellRecordCount records exist, known cells stop being refreshed as
                // well; with a cap of 50 and 50 records, nothing changes.
                if (!reportManager.recordPaused && (scene = SceneManager.getInstance().getCurrentScene()) != null
                        && cellInfos != null && !cellInfos.isEmpty()) {
                    long currentTimeMillis = System.currentTimeMillis();
                    for (CellEntry cell : cellInfos) {
                        if (reportManager.cellRecords.size() < Config.maxCellRecordCount) {
                            SceneCellRecord record = new SceneCellRecord(cell.cellCode, cell.cellType, cell.inCache);
                            record.poiId = scene.shopId;
                            if (!reportManager.cellRecords.contains(record)) {
                                record.firstSeenTime = currentTimeMillis;
                                record.lastSeenTime = currentTimeMillis;
                                reportManager.cellRecords.add(record);
                                continue;
                            }
                            int index = reportManager.cellRecords.indexOf(record);
                            SceneCellRecord existing = reportManager.cellRecords.get(index);
                            existing.lastSeenTime = currentTimeMillis;
                            reportManager.cellRecords.remove(existing);
                            reportManager.cellRecords.add(index, existing);
                        }
                    }
                }
            } catch (Exception e) {
                CrashHandler.getInstance().reportException(e);
            }
            // 清除过期的屏蔽记录，并移除仍在屏蔽期内的基站
            if (this.cellManager.blockedCellTimes != null) {
                Iterator<String> blockedIterator = this.cellManager.blockedCellTimes.keySet().iterator();
                while (blockedIterator.hasNext()) {
                    String cellCode = blockedIterator.next();
                    Long blockTime = (Long) this.cellManager.blockedCellTimes.get(cellCode);
                    if (blockTime != null && System.currentTimeMillis() > blockTime) {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_535, cellCode, blockTime);
                        blockedIterator.remove();
                    }
                }
                if (!(this.cellManager.blockedCellTimes == null || this.cellManager.blockedCellTimes.isEmpty())) {
                    Iterator<CellEntry> iterator = cellInfos.iterator();
                    while (iterator.hasNext()) {
                        CellEntry cell = (CellEntry) iterator.next();
                        if (this.cellManager.blockedCellTimes.containsKey(cell.cellCode)) {
                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_536, cell.cellCode);
                            iterator.remove();
                        }
                    }
                }
            }
            for (CellEntry itemTemp : cellInfos) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_805, itemTemp);
            }
            // Without a usable cached cell the scan stops here, after assistLocation gets a chance
            // to request a POI from the neighbor codes.
            if (!CellManager.hasUsableCell(cellInfos)) {
                if (this.notifyFailure) {
                    GeekManager.getInstance().notifyCallback(false,
                            112, BaseGeekCallback.QUERY_SCENE_RESULT_CELL_NOT_CACHE);
                }

                CellManager.getInstance().assistLocation(cellInfos);
                return;
            }

            // A caller-driven request filters blacklisted cells itself and scans with both flags
            // true. It bypasses the caching and leave-shop logic of onCellListUpdated.
            if (this.notifyFailure) {
                CellManager.filterBlacklistedCells(cellInfos);
                if (cellInfos.isEmpty()) {
                    GeekManager.getInstance().notifyCallback(false,
                            112, BaseGeekCallback.QUERY_SCENE_RESULT_CELL_EMPTY);
                    return;
                }
                GeekManager.getInstance();
                GeekManager.reportScanEvent(
                        EventType.START_SCENE_RECOGNITION);
                SceneManager.getInstance().onSceneScan(cellInfos, true, true);
                return;
            }
            this.cellManager.onCellListUpdated(cellInfos);
        } catch (Exception e) {
        }
    }
}
