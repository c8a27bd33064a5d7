/*
 * Turns telephony data into CellEntry lists and uses them to drive scene logic. Cells arrive three
 * ways: the PhoneStateListener registered by startListening, which yields only a CDMA currentCell;
 * the synchronous getAllCellInfo read in getCurrentCells; and the asynchronous per-SIM requests of
 * requestSimCellInfo, which end in a CellScanTask on handler 1. parseCellInfos keys each
 * registered cell as a dash-joined code, looks it up in BackupState to set inCache and poiId, and
 * applies the dual-SIM filter. onCellListUpdated passes a list through the Wi-Fi check, the
 * leave-shop check, the SceneManager blacklists and the delayed CellRefreshTask before
 * SceneManager.onSceneScan runs. The lock object guards cellList and currentCell, which the
 * listener, the handler tasks and outside callers share.
 */
package com.lorleza.geek.sdk.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.event.EventType;
import com.lorleza.geek.sdk.data.location.LocationInfo;
import com.lorleza.geek.sdk.data.flags.Flags;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.SceneCellRecord;
import com.lorleza.geek.sdk.model.CellEntry;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.model.MotionDetector;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.sensor.SensorCounter;
import com.lorleza.geek.sdk.listener.TaskManager;
import com.lorleza.geek.sdk.thread.CollectionUtil;
import com.lorleza.geek.sdk.thread.CoordUtil;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.PolygonUtil;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that tracks the serving cells, turns them into CellEntry entries keyed by cell code
 * and decides when a cell change should start scene recognition, a leave-shop check or an assist
 * request. Delayed cell work runs on handler 6; location and scan work is posted to handler 1.
 */
public class CellManager {

    /**
     * getInstance uses double-checked locking, which needs this field to be volatile so that no
     * thread sees a half-built instance. release sets it back to null, so the next getInstance
     * call builds a fresh manager with default field values.
     */
    private static volatile CellManager instance = null;

    /**
     * startListening, requestSimCellInfo, fetchCellInfo and getCurrentCells fetch this lazily.
     * CellScanTask and the two subscription callbacks dereference it without a null check, so one
     * of those methods must have set it before they run.
     */
    public TelephonyManager telephonyManager = null;

    /**
     * startListening builds this once and reuses it on later start/stop cycles. stopListening only
     * unregisters it; release drops it.
     */
    private PhoneStateListener phoneStateListener = null;

    /**
     * startListening fills this on API 22 and above, and requestSimCellInfo on API 29 and above.
     * getSubscriptionId returns -1 while it is null.
     */
    public SubscriptionManager subscriptionManager = null;

    /**
     * Holds the cells kept while a CellRefreshTask waits on handler 6, guarded by lock.
     * onCellListUpdated treats an empty list as nothing pending and stores the next list.
     * CellRefreshTask prunes entries that disappeared, clearCellCache empties the list and release
     * nulls it.
     */
    private List<CellEntry> cellList = new ArrayList<>();

    private List<SceneCellRecord> cellCacheList = new ArrayList<>();

    /**
     * Maps a cell code to the epoch millisecond at which its block ends. LeaveShopTask adds
     * pendingCell with now + 300000, which is five minutes. CellScanTask drops expired keys and
     * removes still-blocked cells from its scan; as a ConcurrentHashMap, the map lets CellScanTask
     * remove through a keySet iterator while other threads put.
     */
    Map<String, Long> blockedCellTimes = new ConcurrentHashMap<>();

    /**
     * Created lazily and then reused, so removeCallbacks on handler 6 with this same object
     * cancels a pending refresh before it is posted again.
     */
    private CellRefreshTask refreshTask;

    /**
     * Created lazily as a single instance, so cancelLeaveShopCheck can remove it from handler 6 by
     * identity.
     */
    private LeaveShopTask leaveShopTask;

    /**
     * The cell whose LeaveShopTask is pending; null means no leave check is scheduled.
     * onCellListUpdated keeps it while the cell stays visible and cancels the check once the cell
     * is gone.
     */
    private CellEntry leaveShopCell;

    /**
     * Codes of the cells that the dual-SIM filter in parseCellInfos dropped. They are remembered
     * so the same codes can be removed later, when only one cell is visible or the default data
     * slot cannot be read. clearBlacklist empties the list.
     */
    private List<String> filteredCellKeys;

    Map<String, Integer> cellCounts = new ArrayMap<>();

    Map<String, List<ScanSample>> cellsByKey = new ArrayMap<>();

    /**
     * Monitor for cellList and currentCell. Java monitors are reentrant, so the nested
     * synchronized block on this same object in onCellListUpdated does not deadlock.
     */
    private final Object lock = new Object();

    /**
     * While this is true, which is its initial value, onCellListUpdated stores lists and leaves
     * the scan to CellRefreshTask. Only when it is false does onCellListUpdated call
     * SceneManager.onSceneScan directly.
     */
    boolean useCellCache = true;

    /**
     * The CDMA serving cell taken from onCellLocationChanged; whenever it is set, getCurrentCells
     * puts it first in the list it returns. A non-CDMA location, invalid ids or a listener error
     * reset it to null.
     */
    private CellEntry currentCell;

    /**
     * The cell that tryAccelerateLeave last found among the entered scene's cell codes.
     * LeaveShopTask blocks this code for five minutes.
     */
    private CellEntry pendingCell;

    long lastScanTime;

    /**
     * The first field of the CDMA cell key, because CdmaCellLocation carries no country code.
     * release restores this default.
     */
    private int mcc = 460;

    // 是否在监听基站变化
    private boolean listening;

    private MotionDetector cellUploader;

    /**
     * Set by updateAssistState. It is true only when the assist switch is on, the current SIM
     * reports a nonzero code and the database holds cells of that type.
     */
    boolean assistRunning = false;

    long lastAssistTime;

    public static CellManager getInstance() {
        if (instance == null) {
            synchronized (CellManager.class) {
                if (instance == null) {
                    instance = new CellManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the cell-location listener once; the listening flag makes repeat calls no-ops
     * until stopListening clears it. Without a context it logs and returns before touching any
     * service. Any Throwable, including a SecurityException from listen, goes to CrashHandler and
     * is not thrown.
     */
    public final void startListening() {
        if (this.listening) {
            return;
        }
        try {
            Context context = GeekManager.getInstance().context;
            if (context == null) {
                SdkLog.logResource(R.string.geek_sdk_log_420);
                return;
            }

            if (this.telephonyManager == null) {
                this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            // 5.1之后
            if (Build.VERSION.SDK_INT >= 22) {
                if (this.subscriptionManager == null) {
                    this.subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                }
            }

            if (this.phoneStateListener == null) {
                this.phoneStateListener = new PhoneStateListener() {

                    // Each change runs these steps in order: optional leave-shop acceleration
                    // based on the Wi-Fi count, the leave timeout check, rebuilding currentCell
                    // under lock, and reporting the full cell list. It then calls either
                    // onCellListUpdated or a registration check, and finally scheduleScan. Nothing
                    // runs while GeekManager is active or AI recognition is off.
                    @Override
                    public final void onCellLocationChanged(CellLocation cellLocation) {
                        super.onCellLocationChanged(cellLocation);
                        SdkLog.logResource(R.string.geek_sdk_log_511);
                        try {
                            if (GeekManager.getInstance().active) {
                                return;
                            }
                            if (!GeekManager.getInstance().isAiRecoEnabled()) {
                                SdkLog.logMessage("current receive action ：onCellLocationChanged");
                                return;
                            }

                            SceneManager sceneManager = SceneManager.getInstance();
                            try {
                                // The leave-shop config has the form "interval-count", for example
                                // "30000-3". Acceleration then needs at most 3 visible Wi-Fi
                                // results, at least 60 s since WifiSceneManager's last upload and
                                // more than 30000 ms since accelerateStartTime; it runs every
                                // TaskManager task and preloads the national cache. A config
                                // without a dash, or with non-numbers, throws, and the empty catch
                                // skips acceleration without stopping the rest of the handler.
                                if (sceneManager.entryMap != null && sceneManager.entryMap.size() > 0) {
                                    String config = SceneManager.getLeaveShopConfig(sceneManager.entryMap);
                                    String[] split = config.split("-");
                                    int leaveShopInterval = Integer.parseInt(split[0]);
                                    int wifiCount = Integer.parseInt(split[1]);
                                    SdkLog.logMessage("final accelerateLeaveShop : leaveShopInterval : " + leaveShopInterval + " , wifiCount : " + wifiCount);
                                    if (leaveShopInterval != 0) {
                                        // 当前扫描结果
                                        List scanResultList = WifiScanner.getInstance().getWifiList(0);
                                        if (scanResultList != null && scanResultList.size() > wifiCount) {
                                            SdkLog.logMessage("current scanResultList size : " + scanResultList.size() + " , more than wifiCount : " + wifiCount);
                                        } else {
                                            long currentTimeMillis = System.currentTimeMillis();
                                            WifiSceneManager.getInstance();
                                            long lastAvailableScanResultsTime = WifiSceneManager.getLastUploadTime();
                                            if (currentTimeMillis - lastAvailableScanResultsTime < 60 * 1000) {
                                                SdkLog.logMessage("currentTimeMillis - lastAvailableScanResultsTime : " + (currentTimeMillis - lastAvailableScanResultsTime));
                                            } else {
                                                SdkLog.logMessage("currentTimeMillis - accelerateLeaveShopStartTime : " + (currentTimeMillis - sceneManager.accelerateStartTime));
                                                //当距上次加速扫描的间隔大于设定值
                                                if (currentTimeMillis - sceneManager.accelerateStartTime > leaveShopInterval) {
                                                    SdkLog.logMessage("meet accelerateLeaveShop to notifyWifiScanResultChanged");
                                                    // accelerateStartTime is stamped before the tasks
                                                    // run, so another change within the interval skips
                                                    // acceleration.
                                                    sceneManager.accelerateStartTime = System.currentTimeMillis();
                                                    TaskManager.getInstance().runAll();
                                                    SceneManager.getInstance().preloadNationalCache(GeekManager.getInstance().context);
                                                }
                                            }

                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            SceneManager.getInstance().checkLeaveTimeout();
                            boolean hasCache = false;
                            synchronized (lock) {
                                // Only a CdmaCellLocation produces currentCell; other cell types
                                // are read later through getAllCellInfo. The key is
                                // mcc-sid-nid-baseStationId: sid 13824, nid 1 and station 5000
                                // give "460-13824-1-5000" with the default mcc. A station id or
                                // sid of 0, -1, 65535 or Integer.MAX_VALUE clears the cell
                                // instead.
                                if (cellLocation instanceof CdmaCellLocation) {
                                    int sid = ((CdmaCellLocation) cellLocation).getSystemId();
                                    int nid = ((CdmaCellLocation) cellLocation).getNetworkId();
                                    int stationId = ((CdmaCellLocation) cellLocation).getBaseStationId();
                                    if (isInvalidCellId(stationId) || isInvalidCellId(sid)) {
                                        clearCurrentCell();
                                    } else {
                                        String cellKey = CellManager.this.mcc +
                                                "-" + sid +
                                                "-" + nid +
                                                "-" + stationId;
                                        currentCell = new CellEntry("CDMA", cellKey);
                                    }
                                } else {
                                    clearCurrentCell();
                                }

                                // A non-empty poiId from BackupState marks the CDMA cell as cached
                                // and copies the POI id onto it. hasCache carries this result out
                                // of the lock and into the branch choice below.
                                if (currentCell != null) {
                                    BackupState.getInstance();
                                    CellEntry cachedCell = BackupState.buildItem(currentCell.cellCode);
                                    hasCache = !TextUtils.isEmpty(cachedCell.poiId);
                                    currentCell.inCache = hasCache;
                                    currentCell.poiId = cachedCell.poiId;
                                }
                            }
                            // getCurrentCells puts currentCell first, so the reported and
                            // processed list holds the CDMA cell together with the cells from
                            // getAllCellInfo.
                            List<CellEntry> cellInfos = getCurrentCells(false, false);
                            ReportManager.getInstance().reportCells(cellInfos);
                            // If no cached cell is usable, any pending leave check is cancelled
                            // and SceneManager decides from the raw list whether the registered
                            // scene still holds.
                            if (hasUsableCell(cellInfos) || hasCache) {
                                onCellListUpdated(cellInfos);
                            } else {
                                SdkLog.logResource(R.string.geek_sdk_log_512);
                                CellManager.getInstance().cancelLeaveShopCheck();
                                SceneManager.getInstance().checkCellRegistration(cellInfos);
                            }
                            // Runs after both branches, so a handled change schedules a scan even
                            // when it had no usable cells.
                            SceneManager.getInstance().scheduleScan();
                        } catch (Exception e) {
                            // A failure anywhere in the handler drops currentCell, so later
                            // getCurrentCells calls do not carry it.
                            clearCurrentCell();
                            CrashHandler.getInstance().reportException(e);
                        }
                    }
                };
            }

            // listening is set only after listen returns, so a failed registration leaves later
            // startListening calls free to retry.
            if (this.telephonyManager != null && this.phoneStateListener != null) {
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                this.listening = true;
                SdkLog.logResource(R.string.geek_sdk_log_513);
            }
        } catch (Throwable e) {
            CrashHandler.getInstance().reportException(e);
        }
    }

    /**
     * Unregistering also empties cellList, so a later onCellListUpdated starts a new pending list
     * instead of comparing against cells from before the stop.
     */
    public final void stopListening() {
        if (this.telephonyManager != null && this.phoneStateListener != null && this.listening) {
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            this.listening = false;
            clearCellCache();
            SdkLog.logResource(R.string.geek_sdk_log_514);
        }
    }

    /**
     * Treats 0, -1, 65535 and Integer.MAX_VALUE as no id; Android uses Integer.MAX_VALUE as
     * CellInfo.UNAVAILABLE. For example, 65535 returns true and 12345 returns false.
     */
    private static boolean isInvalidCellId(int id) {
        if (id != Integer.MAX_VALUE && id != 0 && id != 0xffff && id != -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true as soon as a cell of the list appears in the first entered scene's cellCodes.
     * Before returning it sets that scene's state to 0, re-adds the scene through addScene with
     * false, stores the matching cell in pendingCell and refreshes the enter time. No entered
     * scene, null or empty cellCodes, or an exception give false.
     */
    private boolean tryAccelerateLeave(List<CellEntry> cellList) {
        try {
            AccessPoint byFirstEnteredScene = SceneManager.getInstance().findFirstEnteredScene();
            if (byFirstEnteredScene != null) {
                for (CellEntry item : cellList) {
                    if (byFirstEnteredScene.cellCodes != null && !byFirstEnteredScene.cellCodes.isEmpty() && byFirstEnteredScene.cellCodes.contains(item.cellCode)) {
                        AccessPoint accessPoint = SceneManager.getInstance().findFirstEnteredScene();
                        if (accessPoint != null) {
                            accessPoint.state = 0;
                            SceneManager.getInstance().addScene(accessPoint, false);
                        }
                        this.pendingCell = item;
                        SceneManager.getInstance().updateEnterTime();
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_413, item.cellCode);
                        return true;
                    }

                }
            }
            return false;
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return false;
    }

    /**
     * Drops the leave target and removes the pending LeaveShopTask from handler 6, if there is
     * one.
     */
    public final void cancelLeaveShopCheck() {
        this.leaveShopCell = null;
        HandlerManager.getInstance().getHandler(6).removeCallbacks(this.leaveShopTask);
    }

    /**
     * Forgets every cell code recorded by the dual-SIM filter, so parseCellInfos stops removing
     * those cells when it sees a single cell.
     */
    public final void clearBlacklist() {
        if (this.filteredCellKeys != null) {
            SdkLog.logResource(R.string.geek_sdk_log_804);
            this.filteredCellKeys.clear();
        }
    }

    /**
     * Config.assistCellConfig is a JSON array whose index 0 assistLocation uses as a maximum age
     * and whose index 1, read here, it uses as a maximum distance. The method returns 10 when the
     * config is empty, unparsable or shorter than two elements. For example, "[30000,25]" gives
     * 25, "[30000]" gives 10, and a non-numeric second element gives 0 through optInt.
     */
    public static int getAssistCellDistance() {
        if (!TextUtils.isEmpty(Config.assistCellConfig)) {
            try {
                JSONArray jsonArray = new JSONArray(Config.assistCellConfig);
                if (jsonArray.length() < 2) {
                    return 10;
                }
                return jsonArray.optInt(1);
            } catch (Exception e) {
                return 10;
            }
        }
        return 10;
    }

    /**
     * Reads index 0 of the same array, which assistLocation uses as the maximum age in
     * milliseconds of the last known location. An empty string, unparsable text or an empty array
     * gives 60000; "[30000,25]" gives 30000.
     */
    public static int getAssistCellTime() {
        if (!TextUtils.isEmpty(Config.assistCellConfig)) {
            try {
                JSONArray jsonArray = new JSONArray(Config.assistCellConfig);
                if (jsonArray.length() <= 0) {
                    return 60 * 1000;
                }
                return jsonArray.optInt(0);
            } catch (Exception e) {
                return 60 * 1000;
            }
        }
        return 60 * 1000;
    }

    /**
     * Decides what a new cell list triggers. A Wi-Fi match ends it at once. Otherwise
     * tryAccelerateLeave and the leave-shop check run first, a still-matching scene stops here,
     * and SceneManager's black BSSID check may end it. Blacklisted cells are then filtered out,
     * and the rest is either held for CellRefreshTask or scanned directly. filterBlacklistedCells
     * changes the argument list in place.
     */
    public final void onCellListUpdated(List<CellEntry> cellList) {
        try {
            // A Wi-Fi coverage or daily BSSID match takes precedence over cells, so no cell-based
            // step runs.
            if (SceneManager.getInstance().hasWifiCoverage() || WifiSceneManager.getInstance().isMatchedDailyBssid()) {
                SdkLog.logMessage("拦截基站触发成功");
                return;
            }

            CellEntry cell = null;
            // Called before anything else because it changes the entered scene's state. Its result
            // also decides whether a new leave check may start and whether the method stops early
            // below.
            boolean tryAccelerateLeaveResult = tryAccelerateLeave(cellList);
            // An existing leave check survives only while its cell is still in the list. Otherwise
            // it is cancelled, and the block below may pick a new one.
            if (this.leaveShopCell != null) {
                if (!cellList.contains(this.leaveShopCell)) {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_515, this.leaveShopCell.cellCode);
                    cancelLeaveShopCheck();
                } else {
                    cell = this.leaveShopCell;
                }
            }

            // A new leave check starts only while the entered scene still matches. The first
            // cached cell that is not one of the scene's codes becomes leaveShopCell, and
            // LeaveShopTask runs on handler 6 after Config.leaveShopDelay.
            if (cell == null) {
                AccessPoint em = SceneManager.getInstance().findFirstEnteredScene();
                if (em != null && tryAccelerateLeaveResult) {
                    for (CellEntry itemTemp : cellList) {
                        if (itemTemp.inCache && !em.cellCodes.contains(itemTemp.cellCode)) {
                            this.leaveShopCell = itemTemp;
                            if (leaveShopTask == null) {
                                leaveShopTask = new LeaveShopTask();
                            }
                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_516, leaveShopCell.cellCode);
                            HandlerManager.getInstance().getHandler(6).postDelayed(leaveShopTask,
                                    Config.leaveShopDelay);
                            cell = this.leaveShopCell;
                            break;
                        }
                    }
                }
            }

            String text = "";
            if (cell != null) {
                text = cell.cellCode;
            }
            if (!TextUtils.isEmpty(text)) {
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_520, text);
            }
            // The scene still matches, so stopLeaveMonitor is called and no scan is started.
            if (tryAccelerateLeaveResult) {
                SdkLog.logResource(R.string.geek_sdk_log_521);
                SensorCounter.getInstance().stopLeaveMonitor();
                return;
            }

            // When SceneManager reports a black BSSID hit for these cells, no scan starts. If none
            // of the cells belongs to the entered scene, the leave check is cancelled and
            // SceneManager re-checks registration with this list.
            if (SceneManager.getInstance().containsBlackBssid(cellList)) {
                SdkLog.logResource(R.string.geek_sdk_log_419);
                AccessPoint enteredScene = SceneManager.getInstance().findFirstEnteredScene();
                if (enteredScene != null) {
                    List<String> cellCodes = enteredScene.cellCodes;
                    if (cellCodes != null && cellList != null) {
                        // Starts true and turns false at the first cell found among the scene's
                        // codes, so it ends true only when no cell matches.
                        boolean isAnyMatchesCellCode = true;
                        for (CellEntry currentCellTemp : cellList) {
                            if (currentCellTemp != null && cellCodes.contains(currentCellTemp.cellCode)) {
                                SdkLog.logResourceFormatted(R.string.geek_sdk_log_413, currentCellTemp.cellCode);
                                isAnyMatchesCellCode = false;
                                break;
                            }
                        }
                        if (isAnyMatchesCellCode) {
                            SdkLog.logMessage("此时多个场景同时驻店，当前基站已经不属于地铁，执行地铁离店逻辑");
                            CellManager.getInstance().cancelLeaveShopCheck();
                            SceneManager.getInstance().checkCellRegistration(cellList);
                        }
                    }
                }
                return;
            }
            // Filtering may empty the list; in that case nothing further happens.
            filterBlacklistedCells(cellList);
            if (cellList.isEmpty()) {
                SdkLog.logResource(R.string.geek_sdk_log_429);
                return;
            }

            GeekManager.getInstance();
            GeekManager.reportScanEvent(EventType.START_SCENE_RECOGNITION);
            if (this.refreshTask == null) {
                this.refreshTask = new CellRefreshTask();
            }
            // With caching on, the first list is stored and a CellRefreshTask is posted after
            // Config.cellRefreshDelay. A list that CollectionUtil.isSameCells accepts is ignored.
            // A list sharing no cached cell with the stored one replaces it and restarts the
            // delay, while one that shares a cached cell leaves the pending refresh alone. For
            // example, with A cached, stored [A, B] and new [A, C] keep waiting, but new [C, D]
            // replaces the stored list.
            if (this.useCellCache) {
                synchronized (this.lock) {
                    if (this.cellList == null || this.cellList.isEmpty()) {
                        this.cellList = new ArrayList<>();
                        this.cellList.addAll(cellList);
                        HandlerManager.getInstance().getHandler(6).postDelayed(this.refreshTask, Config.cellRefreshDelay);
                        SceneManager.getInstance();
                        SdkLog.logResource(R.string.geek_sdk_log_436);
                        return;
                    }
                    if (CollectionUtil.isSameCells(this.cellList, cellList)) {
                        SdkLog.logResource(R.string.geek_sdk_log_439);
                        SceneManager.getInstance();
                        return;
                    }
                    // 上次场景扫描结果(基站)和当前基站有交集
                    if (!this.containsPreviousCell(cellList)) {
                        SdkLog.logResource(R.string.geek_sdk_log_525);
                        // Removing before reposting keeps a single refresh pending, timed from
                        // this latest change.
                        HandlerManager.getInstance().getHandler(6).removeCallbacks(this.refreshTask);
                        synchronized (this.lock) {
                            this.cellList.clear();
                            this.cellList.addAll(cellList);
                        }
                        HandlerManager.getInstance().getHandler(6).postDelayed(this.refreshTask, Config.cellRefreshDelay);
                        return;
                    }
                    return;
                }
            }
            // Reached only when useCellCache is false.
            SceneManager.getInstance().onSceneScan(cellList, false, false);
        } catch (Exception e) {
            SdkLog.logResource(R.string.geek_sdk_log_526);
            CrashHandler.getInstance().reportException(e);
        }
    }

    /**
     * Handles each cell whose code is in SceneManager.blockedIds. If categoryWifis holds a Wi-Fi
     * sample for that code, a MotionDetector compares the sample with the current scan using
     * Config.similarityThreshold and Config.penaltyPercent, and the cell is removed only when
     * isMoving is false. Without a sample the cell is removed outright. A null or empty blockedIds
     * leaves the list as it is; removal goes through the iterator, so the list must be mutable.
     */
    static void filterBlacklistedCells(List<CellEntry> cellList) {
        Iterator<CellEntry> iterator;
        List cellBlacklist = SceneManager.getInstance().blockedIds;
        if (cellBlacklist != null && !cellBlacklist.isEmpty()) {
            for (iterator = cellList.iterator(); iterator.hasNext(); ) {
                CellEntry cellInfo = iterator.next();
                if (cellBlacklist.contains(cellInfo.cellCode)) {
                    Map categoryWifis = SceneManager.getInstance().categoryWifis;
                    if (categoryWifis != null && categoryWifis.containsKey(cellInfo.cellCode)) {
                        List wifiSample = SceneManager.getInstance().categoryWifis.get(cellInfo.cellCode);
                        MotionDetector sceneDetector = new MotionDetector();
                        List currentWifis = WifiScanner.getInstance().getWifiList(0);
                        sceneDetector.configure(Config.similarityThreshold, Config.penaltyPercent,
                                wifiSample, currentWifis);
                        boolean isMoving = sceneDetector.isMoving();
                        Logger.logResource(R.string.geek_sdk_log_522, isMoving);
                        if (!isMoving) {
                            Logger.logResource(R.string.geek_sdk_log_523, cellInfo.cellCode);
                            iterator.remove();
                        }
                    } else {
                        Logger.logResource(R.string.geek_sdk_log_524, cellInfo.cellCode);
                        iterator.remove();
                    }
                }
            }
            return;
        }
    }

    /**
     * Empties cellList under lock but leaves a pending CellRefreshTask in place. That task then
     * finds no cached entries and only re-checks the fresh cells.
     */
    public final void clearCellCache() {
        synchronized (this.lock) {
            if (this.cellList != null) {
                this.cellList.clear();
            }
        }
    }

    /**
     * Moves the work to handler 1. The job first tries to use the caller's coordinates as a
     * passive fix. It then reads the current cells and chooses between a scene scan,
     * LocationTracker.correctLocation and a failure callback. A coordinate of 0 stands for no
     * location; when both are 0, getCurrentCells also requests fresh per-SIM cell info.
     */
    public final void uploadLocation(double longitude, double latitude, String coordType,
                                     JSONArray list) {
        try {
            HandlerManager handlerManager = HandlerManager.getInstance();
            if (handlerManager != null) {
                Handler handler = handlerManager.getHandler(1);
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            try {
                                LocationTracker instance = LocationTracker.getInstance();
                                double requestLongitude = longitude;
                                double requestLatitude = latitude;
                                String coordType2 = coordType;
                                try {
                                    // The passive fix needs both coordinates nonzero, a coordinate
                                    // type and GeekManager not active. The isEmpty check also
                                    // keeps a null coordType out of the string switch, which would
                                    // throw on null.
                                    if (!(requestLongitude == 0.0d || requestLatitude == 0.0d || TextUtils.isEmpty(coordType2))) {
                                        if (!GeekManager.getInstance().active) {
                                            double longitudeWGS84 = 0.0d;
                                            double latitudeWGS84 = 0.0d;
                                            int coordIndex = -1;
                                            // An unknown coordinate type keeps coordIndex at -1
                                            // and leaves the WGS84 values at 0, so the passive fix
                                            // below is skipped.
                                            switch (coordType2) {
                                                case "BD09":
                                                    coordIndex = 0;
                                                    break;
                                                case "GCJ02":
                                                    coordIndex = 1;
                                                    break;
                                                case "WGS84":
                                                    coordIndex = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            switch (coordIndex) {
                                                case 0:
                                                    double[] coordinateWGS84Arr = CoordUtil.bd09ToWgs84(requestLongitude, requestLatitude);
                                                    longitudeWGS84 = coordinateWGS84Arr[0];
                                                    latitudeWGS84 = coordinateWGS84Arr[1];
                                                    break;
                                                case 1:
                                                    double[] coordinateWGS84Arr2 = CoordUtil
                                                            .gcj02ToWgs84(requestLongitude, requestLatitude);
                                                    longitudeWGS84 = coordinateWGS84Arr2[0];
                                                    latitudeWGS84 = coordinateWGS84Arr2[1];
                                                    break;
                                                case 2:
                                                    longitudeWGS84 = requestLongitude;
                                                    latitudeWGS84 = requestLatitude;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (!(longitudeWGS84 == 0.0d || latitudeWGS84 == 0.0d)) {
                                                // The fix is fed only when neither SensorUtil nor
                                                // the tracker is busy, a POI is active, and
                                                // checkWifiScan rejects the current Wi-Fi list. The
                                                // WGS84 point then becomes a PASSIVE_PROVIDER
                                                // Location passed to processLocation.
                                                if (!SensorUtil.getInstance().active
                                                        && !com.lorleza.geek.sdk.tracker.LocationTracker.getInstance().requesting
                                                        && SceneManager.getInstance().hasActivePoi()) {
                                                    List scanResults = WifiScanner.getInstance()
                                                            .getWifiList(0);
                                                    if (!LocationTracker.getInstance().checkWifiScan(scanResults)) {
                                                        SdkLog.logResource(R.string.geek_sdk_log_371);
                                                        Location location = new Location(
                                                                LocationManager.PASSIVE_PROVIDER);
                                                        location.setLongitude(longitudeWGS84);
                                                        location.setLatitude(latitudeWGS84);
                                                        instance.processLocation(location);
                                                    } else {
                                                        SdkLog.logResource(R.string.geek_sdk_log_372);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                // Failures in the passive-fix step are swallowed, so this cell
                                // step still runs. Both coordinates being zero marks a request
                                // without a location, which refreshes per-SIM cell info with the
                                // SDK callback enabled.
                                boolean isNeedUploadCurrentCell = false;
                                if (longitude == 0.0d && latitude == 0.0d) {
                                    isNeedUploadCurrentCell = true;
                                }
                                List<CellEntry> cellInfos = getCurrentCells(isNeedUploadCurrentCell, isNeedUploadCurrentCell);
                                // The zero tests differ. The refresh above needs both coordinates
                                // to be zero, but each failure branch treats either one being zero
                                // as no location. For example, 0 and 31.2 skip the refresh, yet an
                                // empty list reports QUERY_SCENE_RESULT_CELL_EMPTY instead of
                                // calling correctLocation.
                                if (cellInfos.isEmpty()) {
                                    if (longitude == 0.0
                                            || latitude == 0.0) {
                                        GeekManager.getInstance().notifyCallback(false,
                                                112, BaseGeekCallback.QUERY_SCENE_RESULT_CELL_EMPTY);
                                    } else {
                                        LocationTracker.getInstance().correctLocation(
                                                longitude,
                                                latitude, coordType, list);
                                    }
                                } else {
                                    // After the blacklist, the remaining cells must include a
                                    // usable cached one. Otherwise a located request falls back to
                                    // correctLocation, and an unlocated one reports
                                    // QUERY_SCENE_RESULT_CELL_NOT_CACHE.
                                    filterBlacklistedCells(cellInfos);
                                    if (!hasUsableCell(cellInfos)) {
                                        if (!(longitude == 0.0d || latitude == 0.0d)) {
                                            LocationTracker.getInstance().correctLocation(
                                                    longitude, latitude, coordType, list);
                                        } else {
                                            GeekManager.getInstance().notifyCallback(false,
                                                    112, BaseGeekCallback.QUERY_SCENE_RESULT_CELL_NOT_CACHE);
                                        }
                                    } else if (SceneManager.getInstance()
                                            .handleBlackBssids(cellInfos)) {
                                        // A black BSSID hit likewise either reports
                                        // QUERY_SCENE_RESULT_CELL_RESIDENT or corrects the
                                        // location.
                                        SdkLog.logResource(R.string.geek_sdk_log_419);
                                        if (longitude == 0 || latitude == 0) {
                                            GeekManager.getInstance().notifyCallback(false,
                                                    112, BaseGeekCallback.QUERY_SCENE_RESULT_CELL_RESIDENT);
                                        } else {
                                            LocationTracker.getInstance().correctLocation(
                                                    longitude, latitude, coordType, list);
                                        }
                                    } else if (longitude == 0.0
                                            && latitude == 0.0) {
                                        // With usable cells and no location, the scene scan runs
                                        // directly with both flags true. With a location, only
                                        // high-speed-rail riding leads to correctLocation;
                                        // otherwise nothing happens.
                                        SceneManager.getInstance().onSceneScan(
                                                cellInfos, true, true);
                                    } else {
                                        if (SceneManager.getInstance().isHighSpeedRailRiding()) {
                                            LocationTracker.getInstance().correctLocation(
                                                    longitude, latitude, coordType, list);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Failures while posting are dropped, so the caller never sees an exception from this
            // method.
            return;
        }
    }

    /**
     * True when a stored cell marked inCache is in the new list, compared with CellEntry.equals.
     * It iterates a copy so that changes to cellList cannot break the loop.
     */
    private boolean containsPreviousCell(List<CellEntry> cellList) {
        if (!(cellList == null || this.cellList == null)) {
            for (CellEntry itemTemp : new ArrayList<>(this.cellList)) {
                if (itemTemp != null && itemTemp.inCache && cellList.contains(itemTemp)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Synchronizes on this rather than on lock, so it does not contend with the cell-list paths.
     * assistRunning becomes false when Config.assistSwitch is 0, when DeviceInfo.currentCode() is
     * 0, or when the database counts no cells of that code; otherwise it becomes true.
     */
    public final void updateAssistState() {
        synchronized (this) {
            if (Config.assistSwitch == 0) {
                this.assistRunning = false;
                Logger.logResource(R.string.geek_sdk_log_997);
                return;
            }
            int simCellType = DeviceInfo.currentCode();
            if (simCellType == 0) {
                Logger.logResource(R.string.geek_sdk_log_998);
                this.assistRunning = false;
                return;
            } else if (DatabaseUtil.countCellType(simCellType) == 0) {
                Logger.logResource(R.string.geek_sdk_log_999);
                this.assistRunning = false;
                return;
            } else {
                Logger.logResource(R.string.geek_sdk_log_1000);
                this.assistRunning = true;
                return;
            }
        }
    }

    /**
     * getSubscriptionIds(int) exists only from API 29, so callers guard this with an SDK check. It
     * returns the first subscription id in the slot, or -1 when the manager is null or the slot
     * has none.
     */
    @SuppressLint("NewApi")
    public static int getSubscriptionId(SubscriptionManager subscriptionManager, int slotIndex) {
        if (subscriptionManager == null) {
            return -1;
        }
        int[] subscription = subscriptionManager.getSubscriptionIds(slotIndex);
        if (subscription != null && subscription.length > 0) {
            return subscription[0];
        }
        return -1;
    }

    /**
     * A subId of 0 or less skips the request, for example the -1 that getSubscriptionId returns
     * for an empty slot. In that case telephonyManager may be null and the callback never fires.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public static void requestCellInfo(TelephonyManager telephonyManager, int subId, Executor executor, TelephonyManager.CellInfoCallback callbackCellInfo) {
        if (subId > 0) {
            GeekManager.getInstance();
            GeekManager.reportScanEvent(EventType.SCAN_CELL);
            telephonyManager.requestCellInfoUpdate(executor, callbackCellInfo);
        }
    }

    /**
     * On API 29 and above, requests fresh cell info for each SIM slot that has a subscription.
     * Once every requested slot has answered, it posts a CellScanTask to handler 1 with
     * notifySdkCallback. The Vector holds "0" and "1" for the requested slots, each callback
     * removes its own, and only the one that empties it posts the task. With only slot 1 active,
     * slots is ["1"] and the second callback posts alone; with no active slot nothing is posted.
     * Below API 29 only the managers are fetched.
     */
    @SuppressLint("MissingPermission")
    public final void requestSimCellInfo(boolean notifySdkCallback) {
        // As in onCellListUpdated, a Wi-Fi match skips all cell work.
        if (SceneManager.getInstance().hasWifiCoverage() || WifiSceneManager.getInstance().isMatchedDailyBssid()) {
            SdkLog.logMessage("拦截基站触发成功");
        } else {
            Logger.logResource(R.string.geek_sdk_log_992);
            Context context = GeekManager.getInstance().context;
            if (context == null) {
                SdkLog.logResource(R.string.geek_sdk_log_530);
            } else {
                try {
                    if (this.telephonyManager == null) {
                        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        SdkLog.logResource(R.string.geek_sdk_log_531);
                    }
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (this.subscriptionManager == null) {
                            this.subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        }
                        final int firstSubId = getSubscriptionId(subscriptionManager, 0);
                        int secondSubId = getSubscriptionId(subscriptionManager, 1);
                        final Vector slots = new Vector();
                        TelephonyManager firstTelephonyManager = null;
                        if (firstSubId > 0) {
                            firstTelephonyManager = telephonyManager.createForSubscriptionId(firstSubId);
                            slots.add("0");
                        }
                        TelephonyManager secondTelephonyManager = null;
                        if (secondSubId > 0) {
                            secondTelephonyManager = telephonyManager.createForSubscriptionId(secondSubId);
                            slots.add("1");
                        }
                        // The callbacks run on the main thread through getMainExecutor, so the
                        // scan itself is posted to handler 1 rather than run inside them.
                        Executor executor = context.getMainExecutor();

                        requestCellInfo(firstTelephonyManager, firstSubId, executor, new TelephonyManager.CellInfoCallback() {
                            public final void onCellInfo(@NonNull List<CellInfo> list) {
                                SdkLog.logResource(R.string.geek_sdk_log_993);
                                slots.remove("0");
                                if (slots.isEmpty()) {
                                    Logger.logResource(R.string.geek_sdk_log_996);
                                    try {
                                        HandlerManager handlerManager = HandlerManager.getInstance();
                                        Handler handler;
                                        if (handlerManager != null && (handler = handlerManager.getHandler(1)) != null) {
                                            handler.post(new CellScanTask(CellManager.this, notifySdkCallback));
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                        requestCellInfo(secondTelephonyManager, secondSubId, executor, new TelephonyManager.CellInfoCallback() {
                            public final void onCellInfo(@NonNull List<CellInfo> list) {
                                SdkLog.logResource(R.string.geek_sdk_log_994);
                                slots.remove("1");
                                if (slots.isEmpty()) {
                                    Logger.logResource(R.string.geek_sdk_log_996);
                                    try {
                                        HandlerManager handlerManager = HandlerManager.getInstance();
                                        Handler handler;
                                        if (handlerManager != null && (handler = handlerManager.getHandler(1)) != null) {
                                            handler.post(new CellScanTask(CellManager.this, notifySdkCallback));
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_995, e.toString());
                }
            }
        }

    }

    /**
     * Reports only whether WifiSceneManager matched a daily BSSID; it reads no cell state.
     */
    public static boolean isScanning() {
        return WifiSceneManager.getInstance().isMatchedDailyBssid();
    }

    /**
     * Returns the raw getAllCellInfo list. It returns null without a context, without fine
     * location permission, without a TelephonyManager, or on an exception, which is reported to
     * CrashHandler.
     */
    public final List<CellInfo> fetchCellInfo() {
        try {
            Context context = GeekManager.getInstance().context;
            if (context == null) {
                SdkLog.logResource(R.string.geek_sdk_log_530);
                return null;
            }
            if (this.telephonyManager == null) {
                this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                SdkLog.logResource(R.string.geek_sdk_log_531);
            }
            if (this.telephonyManager != null) {
                GeekManager.getInstance();
                GeekManager.reportScanEvent(EventType.GET_CELL_LIST);

                if (DeviceInfo.hasFineLocationPermission(context)) {
                    return this.telephonyManager.getAllCellInfo();
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return null;
    }

    /**
     * Never returns null. The result starts with currentCell when it is set, then holds either
     * LocationInfo's items when Flags.enabled or the parsed registered cells from getAllCellInfo.
     * With checkBackgroundLocation on API 29 and above, it also starts requestSimCellInfo and
     * passes the second flag as that method's notify argument. That request finishes later in
     * CellScanTask and does not change this result; on an exception, the cells gathered so far are
     * returned.
     */
    public final List<CellEntry> getCurrentCells(boolean checkBackgroundLocation,
                                                 boolean checkBackgroundLocationSdk26) {
        List<CellEntry> list;
        List<CellEntry> cellInfos = new ArrayList<>();
        try {
            synchronized (lock) {
                if (this.currentCell != null) {
                    cellInfos.add(this.currentCell);
                }
            }

            Context context = GeekManager.getInstance().context;
            if (context == null) {
                SdkLog.logResource(R.string.geek_sdk_log_530);
                return cellInfos;
            } else if (Flags.enabled) {
                list = LocationInfo.InstanceHolder.getInstance().buildItems();
                if (list != null) {
                    cellInfos.addAll(list);
                }
                return cellInfos;
            } else {
                if (this.telephonyManager == null) {
                    this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    SdkLog.logResource(R.string.geek_sdk_log_531);
                }
                if (this.telephonyManager != null) {
                    if (checkBackgroundLocation) {
                        if (Build.VERSION.SDK_INT >= 29) {
                            SdkLog.logResource(R.string.geek_sdk_log_532);
                            requestSimCellInfo(checkBackgroundLocationSdk26);
                        }
                    }
                    GeekManager.getInstance();
                    GeekManager.reportScanEvent(EventType.GET_CELL_LIST);

                    if (DeviceInfo.hasFineLocationPermission(context)) {
                        List<CellInfo> originCell = this.telephonyManager.getAllCellInfo();
                        if (originCell == null || originCell.isEmpty()) {
                            SdkLog.logResource(R.string.geek_sdk_log_534);
                        } else {
                            cellInfos.addAll(this.parseCellInfos(originCell));
                        }
                    }
                }
                for (CellEntry itemTemp : cellInfos) {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_805, itemTemp);
                }
                return cellInfos;
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return cellInfos;
    }

    /**
     * Turns the registered entries of getAllCellInfo into CellEntry objects keyed as
     * mcc-mnc-area-cell. For example, an LTE cell with mcc 310, mnc 4, tac 4100 and ci 123456
     * gives "310-4-4100-123456". Each entry takes dbm and type-specific radio fields from the
     * platform, and inCache, poiId and neighborCodes from BackupState. The Config.dualSimMode rule
     * may then drop one cell; on an exception, the entries built so far are returned.
     */
    final List<CellEntry> parseCellInfos(@NonNull List<CellInfo> cellInfos) {
        int registerIndex = -1;
        List<CellEntry> list = new ArrayList();
        try {
            for (CellInfo info : cellInfos) {
                if (info.isRegistered()) {
                    // registerIndex counts registered cells, so it serves as the slot index for
                    // the rssnr fallback: 0 for the first registered cell and 1 for the second.
                    registerIndex++;
                    CellEntry item;
                    if (info instanceof CellInfoLte) {
                        CellIdentityLte cellIdentityLte = ((CellInfoLte) info).getCellIdentity();
                        // LTE, WCDMA and GSM cells with an invalid cell id or area code are
                        // skipped.
                        if (!(isInvalidCellId(cellIdentityLte.getCi()) || isInvalidCellId(cellIdentityLte.getTac()))) {
                            String cellKey = cellIdentityLte.getMcc() +
                                    "-" + cellIdentityLte.getMnc() +
                                    "-" + cellIdentityLte.getTac() +
                                    "-" + cellIdentityLte.getCi();
                            item = new CellEntry("LTE", cellKey);
                            CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) info)
                                    .getCellSignalStrength();
                            item.dbm = cellSignalStrengthLte.getDbm();
                            BackupState.getInstance();
                            CellEntry cachedCell = BackupState.buildItem(item.cellCode);
                            item.inCache = !TextUtils.isEmpty(cachedCell.poiId);
                            item.poiId = cachedCell.poiId;
                            item.neighborCodes = cachedCell.neighborCodes;
                            item.pci = cellIdentityLte.getPci();
                            item.primary = info.isRegistered();
                            if (Build.VERSION.SDK_INT >= 28) {
                                int bandwidth = cellIdentityLte.getBandwidth();
                                int earfcn = cellIdentityLte.getEarfcn();
                                int rssnr = cellSignalStrengthLte.getRssnr();
                                // An rssnr of Integer.MAX_VALUE means unavailable. The value is
                                // then read again through getSimCellCount from the SignalStrength
                                // of the subscription at registerIndex; that gives 0 when the read
                                // fails or the API level is below 29.
                                if (rssnr == Integer.MAX_VALUE) {
                                    rssnr = getInstance().getSimCellCount(registerIndex);
                                }
                                int rsrq = cellSignalStrengthLte.getRsrq();
                                int rsrp = cellSignalStrengthLte.getRsrp();
                                int cqi = cellSignalStrengthLte.getCqi();
                                item.bandwidth = bandwidth;
                                item.earfcn = earfcn;
                                item.rssnr = rssnr;
                                item.rsrq = rsrq;
                                item.rsrp = rsrp;
                                item.cqi = cqi;
                            }
                            list.add(item);
                        }
                    } else if (info instanceof CellInfoWcdma) {
                        CellIdentityWcdma cellIdentityWcdma = ((CellInfoWcdma) info).getCellIdentity();
                        if (!(isInvalidCellId(cellIdentityWcdma.getCid()) || isInvalidCellId(cellIdentityWcdma.getLac()))) {
                            String cellKey = cellIdentityWcdma.getMcc() +
                                    "-" + cellIdentityWcdma.getMnc() +
                                    "-" + cellIdentityWcdma.getLac() +
                                    "-" + cellIdentityWcdma.getCid();
                            item = new CellEntry("WCDMA", cellKey);
                            item.dbm = ((CellInfoWcdma) info)
                                    .getCellSignalStrength().getDbm();
                            BackupState.getInstance();
                            CellEntry cachedCell = BackupState.buildItem(item.cellCode);
                            item.inCache = !TextUtils.isEmpty(cachedCell.poiId);
                            item.poiId = cachedCell.poiId;
                            item.neighborCodes = cachedCell.neighborCodes;
                            item.primary = info.isRegistered();
                            list.add(item);
                        }
                    } else if (info instanceof CellInfoGsm) {
                        CellIdentityGsm cellIdentityGsm = ((CellInfoGsm) info).getCellIdentity();
                        if (!(isInvalidCellId(cellIdentityGsm.getCid()) || isInvalidCellId(cellIdentityGsm.getLac()))) {
                            String cellKey = cellIdentityGsm.getMcc() +
                                    "-" + cellIdentityGsm.getMnc() +
                                    "-" + cellIdentityGsm.getLac() +
                                    "-" + cellIdentityGsm.getCid();
                            item = new CellEntry("GSM", cellKey);
                            item.dbm = ((CellInfoGsm) info)
                                    .getCellSignalStrength().getDbm();
                            BackupState.getInstance();
                            CellEntry cachedCell = BackupState.buildItem(item.cellCode);
                            item.inCache = !TextUtils.isEmpty(cachedCell.poiId);
                            item.poiId = cachedCell.poiId;
                            item.neighborCodes = cachedCell.neighborCodes;
                            item.primary = info.isRegistered();
                            list.add(item);
                        }
                    }
                    // NR and TD-SCDMA are read only on API 29 and above. Their keys use
                    // getMccString and getMncString and are built without the isInvalidCellId
                    // check.
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (info instanceof CellInfoNr) {
                            CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) info)
                                    .getCellIdentity();
                            String mccStr = cellIdentityNr.getMccString();
                            String mncStr = cellIdentityNr.getMncString();
                            int tac = cellIdentityNr.getTac();
                            long nci = cellIdentityNr.getNci();
                            int nrarfcn = cellIdentityNr.getNrarfcn();
                            int pci = cellIdentityNr.getPci();
                            String cellKey = mccStr + "-" + mncStr + "-" + tac + "-" + nci;
                            item = new CellEntry("NR", cellKey);
                            CellSignalStrengthNr cellSignalStrengthNr;
                            item.dbm = ((CellInfoNr) info).getCellSignalStrength().getDbm();
                            BackupState.getInstance();
                            CellEntry cachedCell = BackupState.buildItem(item.cellCode);
                            item.inCache = !TextUtils.isEmpty(cachedCell.poiId);
                            item.poiId = cachedCell.poiId;
                            item.neighborCodes = cachedCell.neighborCodes;
                            cellSignalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) info).getCellSignalStrength();
                            int csiRsrp = cellSignalStrengthNr.getCsiRsrp();
                            int csiRsrq = cellSignalStrengthNr.getCsiRsrq();
                            int csiSinr = cellSignalStrengthNr.getCsiSinr();
                            int ssRsrp = cellSignalStrengthNr.getSsRsrp();
                            int ssRsrq = cellSignalStrengthNr.getSsRsrq();
                            int ssSinr = cellSignalStrengthNr.getSsSinr();
                            item.nrarfcn = nrarfcn;
                            item.csiRsrp = csiRsrp;
                            item.csiRsrq = csiRsrq;
                            item.csiSinr = csiSinr;
                            item.ssRsrp = ssRsrp;
                            item.ssRsrq = ssRsrq;
                            item.ssSinr = ssSinr;
                            item.pci = pci;
                            item.primary = info.isRegistered();
                            list.add(item);
                        } else if (info instanceof CellInfoTdscdma) {
                            CellIdentityTdscdma cellIdentityTdscdma = ((CellInfoTdscdma) info).getCellIdentity();
                            String mccStr = cellIdentityTdscdma.getMccString();
                            String mncStr = cellIdentityTdscdma.getMncString();
                            int lac = cellIdentityTdscdma.getLac();
                            long cid = cellIdentityTdscdma.getCid();
                            String cellKey = mccStr + "-" + mncStr + "-" + lac + "-" + cid;
                            item = new CellEntry("TDSCDMA", cellKey);
                            item.dbm = ((CellInfoTdscdma) info).getCellSignalStrength().getDbm();
                            BackupState.getInstance();
                            CellEntry cachedCell = BackupState.buildItem(item.cellCode);
                            item.inCache = !TextUtils.isEmpty(cachedCell.poiId);
                            item.poiId = cachedCell.poiId;
                            item.neighborCodes = cachedCell.neighborCodes;
                            item.primary = info.isRegistered();
                            list.add(item);
                        }
                    }
                }
            }
            // A Config.dualSimMode of 0 or below keeps every registered cell.
            if (Config.dualSimMode <= 0) {
                return list;
            } else {
                if (this.filteredCellKeys == null) {
                    this.filteredCellKeys = new ArrayList<>();
                }
                // With fewer than two cells, codes remembered in filteredCellKeys are still
                // removed. A cell dropped earlier as the other SIM's cell therefore stays out even
                // when it is the only one seen.
                if (list.size() < 2) {
                    if (this.filteredCellKeys != null && this.filteredCellKeys.size() > 0) {
                        Iterator<CellEntry> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            CellEntry cellTemp = iterator.next();
                            if (cellTemp != null && this.filteredCellKeys.contains(cellTemp.cellCode)) {
                                iterator.remove();
                                SdkLog.logResourceFormatted(R.string.geek_sdk_log_808, cellTemp.cellCode);
                                SceneManager.getInstance();
                            }
                        }
                    }
                    return list;
                } else {
                    CellEntry cell1 = (CellEntry) list.get(0);
                    CellEntry cell2 = (CellEntry) list.get(1);
                    // Two cells with the same code are both kept, and nothing is recorded.
                    if (cell1 != null && cell1.cellCode.equals(cell2.cellCode)) {
                        SdkLog.logResource(R.string.geek_sdk_log_806);
                        SceneManager.getInstance();
                        return list;
                    } else {
                        CellEntry cell = null;
                        // Mode 1 drops the second registered cell. Mode 2 drops the list index of
                        // the other slot: default slot 0 removes index 1, and any other
                        // non-negative slot removes index 0. When the default slot is negative,
                        // remembered codes are removed instead and nothing new is recorded; any
                        // other positive mode keeps both cells.
                        if (Config.dualSimMode == 1) {
                            cell = (CellEntry) list.remove(1);
                        } else if (Config.dualSimMode == 2) {
                            int currentSlot = DeviceInfo.getDefaultSimSlot();
                            if (currentSlot >= 0) {
                                int anotherSlot = currentSlot == 0 ? 1 : 0;
                                SdkLog.logMessage("当前使用的数据流量卡为 ： " + currentSlot + " , 屏蔽另一张卡的基站");
                                cell = (CellEntry) list.remove(anotherSlot);
                            } else {
                                SdkLog.logMessage("此时判断流量卡方法可能出现异常：" + currentSlot);
                                if (this.filteredCellKeys.size() > 0) {
                                    Iterator<CellEntry> iterator = list.iterator();
                                    while (iterator.hasNext()) {
                                        CellEntry cellTemp = iterator.next();
                                        if (cellTemp != null && this.filteredCellKeys.contains(cellTemp.cellCode)) {
                                            iterator.remove();
                                            SdkLog.logMessage("根据之前的记录移除基站：" + cellTemp.cellCode);
                                        }
                                    }
                                }
                            }
                        }
                        // The dropped code is added to filteredCellKeys once, so later single-cell
                        // lists filter it as well.
                        if (cell != null) {
                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_807, cell.cellCode);
                            SceneManager.getInstance();
                            if (!this.filteredCellKeys.contains(cell.cellCode)) {
                                this.filteredCellKeys.add(cell.cellCode);
                            }
                        }
                        return list;
                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
            return list;
        }
    }

    /**
     * Returns the LTE rssnr of the subscription in slot registerIndex, read through getLteRssnr.
     * It gives 0 below API 29, without a TelephonyManager, or on an exception.
     */
    public final int getSimCellCount(int registerIndex) {
        try {
            if (Build.VERSION.SDK_INT < 29) {
                return 0;
            }
            int subId = getSubscriptionId(subscriptionManager, registerIndex);
            if (this.telephonyManager == null) {
                return 0;
            }
            return getLteRssnr(this.telephonyManager.createForSubscriptionId(subId));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns false only when a current cell's code is in cellBlacklist. A null or empty
     * blacklist, an empty cell list or an exception give true.
     */
    public final boolean checkCellAllowed(
            List<String> cellBlacklist) {
        try {
            if (cellBlacklist != null) {
                if (!cellBlacklist.isEmpty()) {
                    List<CellEntry> cellList = getCurrentCells(false, false);
                    if (cellList.isEmpty()) {
                        return true;
                    }
                    for (CellEntry itemTemp : cellList) {
                        if (cellBlacklist.contains(itemTemp.cellCode)) {
                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_416, itemTemp.cellCode);
                            SceneManager.getInstance();
                            return false;
                        }
                    }
                    return true;
                }
            }
            SdkLog.logResource(R.string.geek_sdk_log_435);
            return true;
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return true;
    }

    /**
     * True when some cached entry is CDMA or has a dbm of at least Config.minCellDbm. CDMA entries
     * come from the listener without a dbm, so they skip the threshold. With minCellDbm at -110, a
     * cached LTE cell at -115 is only logged and one at -100 returns true; uncached cells never
     * count.
     */
    public static boolean hasUsableCell(List<CellEntry> cellList) {
        try {
            if (cellList == null || cellList.isEmpty()) {
                return false;
            }
            for (CellEntry itemTemp : cellList) {
                if (itemTemp != null && itemTemp.inCache) {
                    if ("CDMA".equals(itemTemp.cellType)) {
                        return true;
                    } else if (itemTemp.dbm < Config.minCellDbm) {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_537, itemTemp.cellCode, itemTemp.dbm);
                    } else {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return false;
    }

    /**
     * Builds the JSON list of neighbor cells for a snapshot. It returns null when
     * Constants.uploadMode is "open", when the input is null or empty, when no neighbor parses, or
     * on a JSON error. Each element has type and dbm, plus the LTE or NR radio fields.
     */
    static JSONArray buildNeighborCellJson(List<CellInfo> cellInfos) {
        try {
            if ("open".equals(Constants.uploadMode)) {
                return null;
            }
            if (cellInfos == null || cellInfos.isEmpty()) {
                return null;
            }
            List<CellEntry> parsedCells = parseNeighborCells(cellInfos);
            if (parsedCells.size() <= 0) {
                return null;
            }
            JSONArray neighborArray = new JSONArray();
            for (CellEntry entry : parsedCells) {
                // parseNeighborCells returns only unregistered cells, so this check keeps them
                // all.
                if (!entry.primary) {
                    JSONObject neighborJson = new JSONObject();
                    neighborJson.put("type", entry.cellType);
                    neighborJson.put("dbm", entry.dbm);
                    if ("LTE".equals(entry.cellType)) {
                        neighborJson.put("pci", entry.pci);
                        neighborJson.put("bandwidth", entry.bandwidth);
                        neighborJson.put("earfcn", entry.earfcn);
                        neighborJson.put("rssnr", entry.rssnr);
                        neighborJson.put("rsrp", entry.rsrp);
                        neighborJson.put("rsrq", entry.rsrq);
                        neighborJson.put("cqi", entry.cqi);
                    } else if ("NR".equals(entry.cellType)) {
                        neighborJson.put("nrarfcn", entry.nrarfcn);
                        neighborJson.put("csiRsrp", entry.csiRsrp);
                        neighborJson.put("csiRsrq", entry.csiRsrq);
                        neighborJson.put("csiSinr", entry.csiSinr);
                        neighborJson.put("ssRsrp", entry.ssRsrp);
                        neighborJson.put("ssRsrq", entry.ssRsrq);
                        neighborJson.put("ssSinr", entry.ssSinr);
                        neighborJson.put("pci", entry.pci);
                    }
                    neighborArray.put(neighborJson);
                }
            }
            return neighborArray;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the unregistered, or neighbor, LTE cells, and on API 29 and above the NR and TD-SCDMA
     * ones; GSM and WCDMA neighbors are not included. Unlike parseCellInfos, it applies no id
     * validity check, no BackupState lookup and no dual-SIM filtering. On an exception, the cells
     * parsed so far are returned.
     */
    private static List<CellEntry> parseNeighborCells(List<CellInfo> cellInfos) {
        List<CellEntry> cells = new ArrayList<>();
        try {
            for (CellInfo info : cellInfos) {
                if (!info.isRegistered()) {
                    CellEntry item;
                    if (info instanceof CellInfoLte) {
                        CellIdentityLte cellIdentityLte =
                                ((CellInfoLte) info).getCellIdentity();
                        String cellKey = cellIdentityLte.getMcc() + "-" + cellIdentityLte.getMnc() + "-" + cellIdentityLte.getTac() + "-" + cellIdentityLte.getCi();
                        item = new CellEntry("LTE", cellKey);
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) info)
                                .getCellSignalStrength();
                        item.dbm = cellSignalStrengthLte.getDbm();
                        item.pci = cellIdentityLte.getPci();
                        item.primary = info.isRegistered();
                        if (Build.VERSION.SDK_INT >= 28) {
                            int bandwidth = cellIdentityLte.getBandwidth();
                            int earfcn = cellIdentityLte.getEarfcn();
                            int rssnr = cellSignalStrengthLte.getRssnr();
                            int rsrq = cellSignalStrengthLte.getRsrq();
                            int rsrp = cellSignalStrengthLte.getRsrp();
                            int cqi = cellSignalStrengthLte.getCqi();
                            item.bandwidth = bandwidth;
                            item.earfcn = earfcn;
                            item.rssnr = rssnr;
                            item.rsrq = rsrq;
                            item.rsrp = rsrp;
                            item.cqi = cqi;
                        }
                        cells.add(item);
                    }
                    if (Build.VERSION.SDK_INT >= 29) {
                        if (info instanceof CellInfoNr) {
                            CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) info).getCellIdentity();
                            String mccStr = cellIdentityNr.getMccString();
                            String mncStr = cellIdentityNr.getMncString();
                            int tac = cellIdentityNr.getTac();
                            long nci = cellIdentityNr.getNci();
                            int nrarfcn = cellIdentityNr.getNrarfcn();
                            int pci = cellIdentityNr.getPci();
                            String cellKey = mccStr + "-" + mncStr + "-" + tac + "-" + nci;
                            item = new CellEntry("NR", cellKey);
                            item.dbm = ((CellInfoNr) info).getCellSignalStrength().getDbm();
                            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) ((CellInfoNr) info).getCellSignalStrength();
                            int csiRsrp = cellSignalStrengthNr.getCsiRsrp();
                            int csiRsrq = cellSignalStrengthNr.getCsiRsrq();
                            int csiSinr = cellSignalStrengthNr.getCsiSinr();
                            int ssRsrp = cellSignalStrengthNr.getSsRsrp();
                            int ssRsrq = cellSignalStrengthNr.getSsRsrq();
                            int ssSinr = cellSignalStrengthNr.getSsSinr();
                            item.nrarfcn = nrarfcn;
                            item.csiRsrp = csiRsrp;
                            item.csiRsrq = csiRsrq;
                            item.csiSinr = csiSinr;
                            item.ssRsrp = ssRsrp;
                            item.ssRsrq = ssRsrq;
                            item.ssSinr = ssSinr;
                            item.pci = pci;
                            item.primary = info.isRegistered();
                            cells.add(item);
                        } else if (info instanceof CellInfoTdscdma) {
                            CellIdentityTdscdma cellIdentityTdscdma = ((CellInfoTdscdma) info).getCellIdentity();
                            String mccStr = cellIdentityTdscdma.getMccString();
                            String mncStr = cellIdentityTdscdma.getMncString();
                            int lac = cellIdentityTdscdma.getLac();
                            long cid = cellIdentityTdscdma.getCid();
                            String cellKey = mccStr + "-" + mncStr + "-" + lac + "-" + cid;
                            item = new CellEntry("TDSCDMA", cellKey);
                            item.dbm = ((CellInfoTdscdma) info).getCellSignalStrength().getDbm();
                            item.primary = info.isRegistered();
                            cells.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return cells;
    }

    /**
     * Builds the serving-cell JSON for one subscription from parseCellInfos, so the dual-SIM rule
     * applies and may record codes in filteredCellKeys. Every primary entry writes into the same
     * object, so with two registered cells the later one overwrites the earlier keys. LTE rssnr is
     * read from the given manager's SignalStrength, not from the parsed value. It returns null
     * when the input is null or empty, when nothing parses, or on an error.
     */
    JSONObject buildConnectedCellJson(TelephonyManager telephonyManager,
                                      List<CellInfo> cellInfos) {
        try {
            if (cellInfos != null) {
                if (!cellInfos.isEmpty()) {
                    List<CellEntry> list = parseCellInfos(cellInfos);
                    if (list.size() <= 0) {
                        return null;
                    }
                    JSONObject jSONObject = new JSONObject();
                    for (CellEntry itemTemp : list) {
                        if (itemTemp.primary) {
                            jSONObject.put("code", itemTemp.cellCode);
                            jSONObject.put("type", itemTemp.cellType);
                            jSONObject.put("dbm", itemTemp.dbm);
                            if ("LTE".equals(itemTemp.cellType)) {
                                jSONObject.put("pci", itemTemp.pci);
                                jSONObject.put("bandwidth", itemTemp.bandwidth);
                                jSONObject.put("earfcn", itemTemp.earfcn);
                                jSONObject.put("rssnr", getLteRssnr(telephonyManager));
                                jSONObject.put("rsrp", itemTemp.rsrp);
                                jSONObject.put("rsrq", itemTemp.rsrq);
                                jSONObject.put("cqi", itemTemp.cqi);
                            } else if ("NR".equals(itemTemp.cellType)) {
                                jSONObject.put("nrarfcn", itemTemp.nrarfcn);
                                jSONObject.put("csiRsrp", itemTemp.csiRsrp);
                                jSONObject.put("csiRsrq", itemTemp.csiRsrq);
                                jSONObject.put("csiSinr", itemTemp.csiSinr);
                                jSONObject.put("ssRsrp", itemTemp.ssRsrp);
                                jSONObject.put("ssRsrq", itemTemp.ssRsrq);
                                jSONObject.put("ssSinr", itemTemp.ssSinr);
                                jSONObject.put("pci", itemTemp.pci);
                            }
                        }
                    }
                    return jSONObject;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On API 29 and above, returns the rssnr of the first LTE entry in the manager's
     * SignalStrength. It returns 0 below API 29, when the signal strength or its list is null, or
     * when there is no LTE entry.
     */
    private static int getLteRssnr(TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT >= 29) {
            List<CellSignalStrength> cellSignalStrengths;
            SignalStrength signalStrength = telephonyManager.getSignalStrength();
            if (signalStrength == null) {
                return 0;
            }
            cellSignalStrengths = signalStrength.getCellSignalStrengths();
            if (cellSignalStrengths == null) {
                return 0;
            }

            for (CellSignalStrength cellSignalStrength : cellSignalStrengths) {
                if (cellSignalStrength instanceof CellSignalStrengthLte) {
                    return ((CellSignalStrengthLte) cellSignalStrength).getRssnr();
                }
            }
        }
        return 0;
    }

    public final void clearCurrentCell() {
        // Locked so the reset cannot interleave with the listener rebuilding currentCell or with
        // getCurrentCells reading it.
        synchronized (lock) {
            this.currentCell = null;
        }
    }

    // 基站未命中缓存时，借助最近的定位判断是否发起辅助场景请求
    final void assistLocation(List<CellEntry> cellList) {
        // For each cell with neighborCodes from the cache lookup, each code is treated as a POI id
        // and may start SceneManager.requestAssistPoi when Config.assistCellSwitch is on. A POI is
        // skipped if it is the entered scene's shop or equals lastPoiId. It is also skipped if the
        // last known location is missing, older than getAssistCellTime or inside a store, or if
        // the POI itself is in a store. Otherwise the location is converted to GCJ-02 and checked
        // against the POI's polygons.
        try {
            if (Config.assistCellSwitch == 0) {
                return;
            }
            if (cellList != null) {
                for (CellEntry cell : cellList) {
                    List poiIds;
                    if (cell != null && (poiIds = cell.neighborCodes) != null) {
                        SdkLog.logMessage("assist cell the cell can not match cache");
                        for (String poiId : (List<String>) poiIds) {
                            SdkLog.logMessage("assist cell ： " + cell.cellCode + " , poiId : " + poiId);
                            if (!TextUtils.isEmpty(poiId)) {
                                AccessPoint scene;
                                String scenePoiId;
                                if ((scene = SceneManager.getInstance().findFirstEnteredScene()) != null
                                        && !TextUtils.isEmpty(scenePoiId = scene.shopId) && scenePoiId.equals(poiId)) {
                                    SdkLog.logMessage("assist cell the cell has been identified");
                                    continue;
                                }
                                String lastPoiId;
                                if (!TextUtils.isEmpty(lastPoiId = SceneManager.getInstance().lastPoiId) && lastPoiId.equals(poiId)) {
                                    SdkLog.logMessage("assist cell same as the poi last time");
                                    continue;
                                }
                                Location location;
                                if ((location = com.lorleza.geek.sdk.tracker.LocationTracker.getInstance().getLastKnownLocation(GeekManager.getInstance().context, null)) != null) {
                                    long currentTimeMillis = System.currentTimeMillis();
                                    long time = location.getTime();
                                    // With the default 60000 ms, a fix 45 s old is used and one 90
                                    // s old is only logged.
                                    if (currentTimeMillis - time < getAssistCellTime()) {
                                        double longitude = location.getLongitude();
                                        double latitude = location.getLatitude();
                                        SdkLog.logMessage("assist cell getLastKnownLocation" + longitude + " , " + latitude
                                                + " , update time ： " + DeviceInfo.formatDateTime(time));
                                        if (SceneManager.getInstance().isLocationInStore(longitude, latitude)) {
                                            SdkLog.logMessage("assist cell current location is int the store");
                                            continue;
                                        }
                                        if (SceneManager.getInstance().isPoiInStore(poiId)) {
                                            SdkLog.logMessage("assist cell current poi is int the store");
                                            continue;
                                        }
                                        List boundary = DatabaseUtil.queryPolygons(poiId);
                                        double[] converted = CoordUtil.wgs84ToGcj02(longitude, latitude);
                                        // LatLng takes latitude first, while the converted array
                                        // holds longitude then latitude, so the two values are
                                        // swapped here.
                                        LatLng point = new LatLng(converted[1], converted[0]);
                                        // Outside the polygons, a distance above
                                        // getAssistCellDistance skips the POI; -1 or a distance
                                        // within the limit still sends the request. With the
                                        // default of 10, a distance of 8 requests and 12 skips.
                                        // Inside a polygon the request goes out without a distance
                                        // check.
                                        if (!PolygonUtil.containsPoint(point, boundary)) {
                                            int distance = Math.round(PolygonUtil.minDistanceToPolygons(point.latitude, point.longitude, boundary));
                                            Logger.logResource(R.string.geek_sdk_log_485, distance);
                                            if (distance != -1 && distance > getAssistCellDistance()) {
                                                SdkLog.logMessage("assist cell more than not meet logic");
                                                continue;
                                            }
                                        }
                                        SdkLog.logMessage("assist cell meet logic start request");
                                        SceneManager.getInstance().requestAssistPoi(poiId);
                                        continue;
                                    }
                                    SdkLog.logMessage("getLastKnownLocation more than  : " + (currentTimeMillis - time));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception silently ends the whole pass, including the remaining cells and POIs.
            return;
        }
    }

    /**
     * Unregisters the listener, clears and nulls the shared collections, and resets mcc. It then
     * nulls instance, so the next getInstance call builds a new manager.
     */
    public static synchronized void release() {
        synchronized (CellManager.class) {
            if (instance != null) {
                if (!(instance.telephonyManager == null || instance.phoneStateListener == null)) {
                    instance.stopListening();
                    instance.telephonyManager = null;
                    instance.phoneStateListener = null;
                }
                if (instance.cellCacheList != null) {
                    instance.cellCacheList.clear();
                    instance.cellCacheList = null;
                }
                if (instance.blockedCellTimes != null) {
                    instance.blockedCellTimes.clear();
                    instance.blockedCellTimes = null;
                }
                if (instance.cellCounts != null) {
                    instance.cellCounts.clear();
                    instance.cellCounts = null;
                }
                instance.clearBlacklist();
                instance.clearCellCache();
                instance.cellList = null;
                instance.cellUploader = null;
                instance.clearCurrentCell();
                instance.mcc = 460;
                instance = null;
            }
        }
    }

    /**
     * Runs Config.cellRefreshDelay after onCellListUpdated stored a list. It reads the cells again
     * and walks a copy of the stored list. The first cached entry still present starts onSceneScan
     * with the stored copy and ends the task; cached entries that vanished are removed from the
     * copy and the stored list. If none survives and a fresh cell is usable, the fresh list goes
     * back through onCellListUpdated; stored [A, B] and fresh [B, C], with A and C cached, drop A
     * and repost with [B, C].
     */
    final class CellRefreshTask implements Runnable {
        @Override
        public final void run() {
            try {
                List<CellEntry> cellList = getCurrentCells(false, false);
                if (CellManager.this.cellList != null) {
                    List<CellEntry> cacheList;
                    synchronized (lock) {
                        // Copying under lock lets the loop run without holding the lock while
                        // SceneManager is called.
                        cacheList = new ArrayList<>(CellManager.this.cellList);
                    }
                    Iterator<CellEntry> iterator = cacheList.iterator();
                    while (iterator.hasNext()) {
                        CellEntry itemTemp = iterator.next();
                        if (itemTemp.inCache) {
                            if (cellList.contains(itemTemp)) {
                                SdkLog.logResource(R.string.geek_sdk_log_437);
                                SceneManager.getInstance();
                                SceneManager.getInstance().onSceneScan(cacheList, false, false);
                                return;
                            } else {
                                SdkLog.logResourceFormatted(R.string.geek_sdk_log_438, itemTemp.cellCode);
                                SceneManager.getInstance();
                                iterator.remove();
                                synchronized (lock) {
                                    CellManager.this.cellList.remove(itemTemp);
                                }
                            }
                        }
                    }
                    if (hasUsableCell(cellList)) {
                        onCellListUpdated(cellList);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs Config.leaveShopDelay after a leave check starts. If leaveShopCell is still among the
     * current cells, a renewed tryAccelerateLeave match blocks pendingCell's code for 300000 ms,
     * and then a scene scan runs on the leave cell alone. If the cell is gone, leaveShopCell is
     * cleared; a null target is only logged.
     */
    final class LeaveShopTask implements Runnable {
        @Override
        public final void run() {
            try {
                if (leaveShopCell != null) {
                    List<CellEntry> cellList = getCurrentCells(false, false);
                    if (cellList.contains(leaveShopCell)) {
                        if (tryAccelerateLeave(cellList)) {
                            blockedCellTimes.put(pendingCell.cellCode, System.currentTimeMillis() + 300000L);
                        }
                        List<CellEntry> checkCellList = new ArrayList<>();
                        checkCellList.add(leaveShopCell);
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_517, leaveShopCell.cellCode);
                        SceneManager.getInstance().onSceneScan(checkCellList, false, false);
                    } else {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_518, leaveShopCell.cellCode);
                        leaveShopCell = null;
                    }
                } else {
                    SdkLog.logResource(R.string.geek_sdk_log_519);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
