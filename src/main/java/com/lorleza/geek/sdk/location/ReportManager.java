/*
 * Keeps, for each cell, when it was first and last seen while SceneManager has a current scene,
 * and tags each record with that scene's shop id. Nothing is recorded while recordPaused is set,
 * while there is no current scene, or once the list holds Config.maxCellRecordCount records.
 * resume clears the pause.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.SceneCellRecord;
import com.lorleza.geek.sdk.model.CellEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the cells seen while a scene is current, up to Config.maxCellRecordCount.
 */
public final class ReportManager {
    private static final ReportManager instance = new ReportManager();
    public List<SceneCellRecord> cellRecords;
    public boolean recordPaused;

    public static ReportManager getInstance() {
        return instance;
    }

    /**
     * A cell already recorded keeps its first-seen time and its place and gets a new last-seen
     * time.
     */
    public synchronized void reportCells(List<CellEntry> cellInfos) {
        // The list is created on the first call, even one that records nothing.
        if (cellRecords == null) {
            cellRecords = new ArrayList<>();
        }
        AccessPoint scene;
        if (recordPaused || cellInfos == null || (scene = SceneManager.getInstance().getCurrentScene()) == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (CellEntry cell : cellInfos) {
            // Checked before each cell, so reaching the cap stops both new records and last-seen
            // updates for the rest of the batch.
            if (cellRecords.size() >= Config.maxCellRecordCount) {
                return;
            }
            SceneCellRecord record = new SceneCellRecord(cell.cellCode, cell.cellType, cell.inCache);
            record.poiId = scene.shopId;
            // Matched through SceneCellRecord.equals. poiId is set before the lookup.
            int index = cellRecords.indexOf(record);
            if (index < 0) {
                record.firstSeenTime = now;
                record.lastSeenTime = now;
                cellRecords.add(record);
            } else {
                cellRecords.get(index).lastSeenTime = now;
            }
        }
    }

    public void resume() {
        recordPaused = false;
    }
}
