/*
 * Tracks which shops the device is in. Wifi scans on handler 0 feed processResult, which enters
 * shops matched locally and sends the scan to the server. The reply, beacon reports, cell lists
 * and location fixes all end in applyShops, which records sightings and enters new shops with
 * event 102. For wifi results it also counts misses that lead to removeShops and event 103.
 * checkLeaveTimeout also leaves shops that have been on their way out too long. Scanning runs only
 * while state is STATE_RUNNING, which updateRunState derives from recognizing or simulating.
 */
package com.lorleza.geek.sdk.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.listener.ScanListener;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.BleDevice;
import com.lorleza.geek.sdk.model.CellEntry;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.model.ScanBatch;
import com.lorleza.geek.sdk.model.StoredScanRecord;
import com.lorleza.geek.sdk.model.ScanReport;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.model.WifiAp;
import com.lorleza.geek.sdk.model.WifiNetwork;
import com.lorleza.geek.sdk.model.WifiRecord;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.payload.PoiJsonCodec;
import com.lorleza.geek.sdk.thread.CoordUtil;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.PolygonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scene engine: turns wifi, beacon, cell and location matches into entered shops (event 102) and
 * their loss into leaves (event 103). Sources: 1 wifi, 2 cell, 3 beacon, 4 location.
 */
public final class SceneManager {
    static final int STATE_RUNNING = 820;
    static final int STATE_STOPPED = 830;
    /**
     * Source codes stored in sources. A miss counts only against shops entered by the same source
     * as the current result.
     */
    static final int SOURCE_WIFI = 1;
    static final int SOURCE_CELL = 2;
    static final int SOURCE_BEACON = 3;
    static final int SOURCE_LOCATION = 4;
    /** Wifi results in a row without a shop before it is left. */
    static final int LEAVE_MISS_COUNT = 2;

    private static volatile SceneManager instance;

    /**
     * Entered shops by id; currentAp, phase, getReadyList and the leave checks all derive from it.
     */
    public final Map<String, AccessPoint> entryMap = new ConcurrentHashMap<>();
    /**
     * A plain ArrayList, so clearMemory empties it under its own monitor.
     */
    public final List<String> filteredIds = new ArrayList<>();
    /**
     * Cell codes of left shops. categoryWifis keeps the wifi scan seen when each was blocked.
     */
    public final List<String> blockedIds = new CopyOnWriteArrayList<>();
    public final Map<String, List<ScanSample>> categoryWifis = new ConcurrentHashMap<>();
    public final List<String> connectedShopKeys = new CopyOnWriteArrayList<>();
    /**
     * Shop id to the time of its first counted miss. checkLeaveTimeout leaves the shop once that
     * is older than Config.leaveShopDelay.
     */
    public final Map<String, Long> leavingShops = new ConcurrentHashMap<>();
    /** Known shops, from storage and from scene replies. */
    final Map<String, AccessPoint> cacheMap = new ConcurrentHashMap<>();
    /** Wifi scan seen when a shop was last matched. */
    final Map<String, List<ScanSample>> localMap = new ConcurrentHashMap<>();
    /** Last time each shop was seen. */
    final Map<String, Long> historyMap = new ConcurrentHashMap<>();
    /**
     * Shops ever entered, each listed once.
     */
    final List<String> reportedIds = new CopyOnWriteArrayList<>();
    /**
     * Shops named by beacon matches in matchLocation.
     */
    final Map<String, AccessPoint> matchedShops = new ConcurrentHashMap<>();
    /** Wifi results in a row that missed an entered shop. */
    final Map<String, Integer> abMap = new ConcurrentHashMap<>();
    /**
     * Shop id to the source (1 to 4) that entered it. addScene defaults to SOURCE_WIFI.
     */
    final Map<String, Integer> sources = new ConcurrentHashMap<>();
    /**
     * Shop id to the time it was left or marked. cleanExpiredEntries drops entries older than
     * Config.HISTORY_RETENTION.
     */
    final Map<String, Long> timestamps = new ConcurrentHashMap<>();
    final Map<String, Integer> seenCounts = new ConcurrentHashMap<>();
    final Map<String, Integer> adaptiveLevels = new ConcurrentHashMap<>();

    /**
     * The top entered shop by AccessPointComparator, recomputed on every enter and leave.
     */
    public AccessPoint currentAp;
    public String lastPoiId;
    public LatLng lastLocationPoint;
    public long lastUpdate;
    public long accelerateStartTime;
    /**
     * Set while a wifi result is being processed, so evaluateTask does not start another. Cleared
     * by finishTask and handleResult.
     */
    public volatile boolean busy;
    public volatile int state = STATE_STOPPED;
    /**
     * 0 when stopped, 1 when running with nothing entered, 2 when running with a shop entered.
     */
    public byte phase;
    public long locationValidityTime;
    public float speedThreshold;
    public long wifiValidityTime;
    public int wifiCountThreshold;
    /** Category id of rail scenes; -1 while none is configured. */
    public int countK = -1;
    public int leaveShopWifiCount = 3;
    /**
     * Time between scene scans; each scanTask run schedules the next.
     */
    public long scanInterval = 30000L;
    /**
     * Delay from starting a scan to reading its results in evaluateTask; also the delay
     * scheduleScan uses.
     */
    public long scanWait = 3000L;

    boolean recognizing;
    boolean simulating;
    long simulationEnd;
    long simulationRound;
    /**
     * The beacon report in progress. canSkipLocate and isMatchComplete read it, and releaseReport
     * hands its result to the report's listener.
     */
    ScanReport pendingReport;

    /**
     * Starts a wifi scan, schedules its evaluation scanWait later, and reschedules itself
     * scanInterval later. With the defaults, scans run every 30 s and are read 3 s after starting.
     * removeCallbacks before each post keeps a single pending copy of each task.
     */
    private final Runnable scanTask = new Runnable() {
        @Override
        public void run() {
            if (state != STATE_RUNNING) {
                return;
            }
            WifiScanner.getInstance().startScan("scene");
            getHandler().removeCallbacks(evaluateTask);
            getHandler().postDelayed(evaluateTask, scanWait);
            getHandler().removeCallbacks(scanTask);
            getHandler().postDelayed(scanTask, scanInterval);
        }
    };

    private final Runnable evaluateTask = new Runnable() {
        @Override
        public void run() {
            // busy is set before the processing task is posted, so a second evaluation cannot
            // overlap it.
            if (state != STATE_RUNNING || busy) {
                return;
            }
            // The current wifi list goes into a ScanBatch with no scene id, stamped with the
            // wall-clock time.
            List<ScanSample> wifis = WifiScanner.getInstance().getWifiList(0);
            busy = true;
            getHandler().post(new ProcessResultTask(SceneManager.this, SOURCE_WIFI, false, wifis, null,
                    new ScanBatch(System.currentTimeMillis(), null, wifis.size(), wifis, 0L)));
            // Leave timeouts are checked on every evaluation, not only by leaveCheckTask.
            checkLeaveTimeout();
        }
    };

    private final Runnable leaveCheckTask = new Runnable() {
        @Override
        public void run() {
            checkLeaveTimeout();
        }
    };

    /**
     * Each run reports MOCK_WAIT_FOR_NEXT, scans now, then waits the smaller of the round length
     * and the time left. Example: a 10 s test with 4 s rounds runs at 4 s and 8 s, waits min(4, 2)
     * = 2 s, and ends at 10 s with MOCK_END.
     */
    private final Runnable simulationTask = new Runnable() {
        @Override
        public void run() {
            if (!simulating) {
                return;
            }
            if (SystemClock.elapsedRealtime() >= simulationEnd) {
                simulating = false;
                updateRunState();
                GeekManager.getInstance().notifyCallback(false, 121, BaseGeekCallback.MOCK_END);
                return;
            }
            GeekManager.getInstance().notifyCallback(false, 121, BaseGeekCallback.MOCK_WAIT_FOR_NEXT);
            requestLocation();
            getHandler().postDelayed(this, Math.min(simulationRound, Math.max(0L, simulationEnd - SystemClock.elapsedRealtime())));
        }
    };

    private SceneManager() {
    }

    public static SceneManager getInstance() {
        if (instance == null) {
            synchronized (SceneManager.class) {
                if (instance == null) {
                    instance = new SceneManager();
                }
            }
        }
        return instance;
    }

    /**
     * All scene tasks share handler 0 and its single looper thread, so they run one at a time in
     * post order.
     */
    private static Handler getHandler() {
        return HandlerManager.getInstance().getHandler(0);
    }

    // ---- start / stop ----

    /** Starts scene recognition: restores stored shops that still match and scans periodically. */
    public void startRecognition() {
        // recognizing must be set before updateRunState, so state becomes RUNNING and
        // requestLocation below is not ignored.
        recognizing = true;
        updateRunState();
        // busy is set before SceneEntryTask is posted, so evaluateTask does nothing until busy is
        // cleared again.
        busy = true;
        getHandler().post(new SceneEntryTask(this));
        requestLocation();
    }

    /** Stops scanning; entered shops stay until cleared. */
    public void stopRecognition() {
        // An active simulation keeps state RUNNING.
        recognizing = false;
        updateRunState();
    }

    /**
     * Test recognition: 121 with MOCK_STARTING, then MOCK_STARTED; every roundMillis a scan with
     * MOCK_WAIT_FOR_NEXT until testSeconds have passed, then MOCK_END.
     */
    public void startSimulation(int testSeconds, long roundMillis) {
        GeekManager.getInstance().notifyCallback(false, 121, BaseGeekCallback.MOCK_STARTING);
        simulating = true;
        // The end time is on the boot clock, so changes to the wall clock do not shorten or
        // stretch the test.
        simulationEnd = SystemClock.elapsedRealtime() + testSeconds * 1000L;
        // A non-positive round length falls back to scanInterval.
        simulationRound = roundMillis > 0 ? roundMillis : scanInterval;
        updateRunState();
        // Removing an earlier simulationTask keeps a restarted test from running two chains.
        getHandler().removeCallbacks(simulationTask);
        requestLocation();
        GeekManager.getInstance().notifyCallback(false, 121, BaseGeekCallback.MOCK_STARTED);
        // The first round fires after one round length, or at the end when the test is shorter.
        getHandler().postDelayed(simulationTask, Math.min(simulationRound, testSeconds * 1000L));
    }

    /** MOCK_STOP when a test was running, MOCK_NO_START otherwise. */
    public void stopSimulation() {
        // Removed before the check, so any pending task is cancelled even when simulating is
        // false.
        getHandler().removeCallbacks(simulationTask);
        if (!simulating) {
            GeekManager.getInstance().notifyCallback(false, 121, BaseGeekCallback.MOCK_NO_START);
            return;
        }
        simulating = false;
        updateRunState();
        GeekManager.getInstance().notifyCallback(false, 121, BaseGeekCallback.MOCK_STOP);
    }

    /** On release: ends a test run without a callback and forgets the entered shops. */
    public void release() {
        // No MOCK_STOP callback is sent from here.
        simulating = false;
        getHandler().removeCallbacks(simulationTask);
        entryMap.clear();
        updateRunState();
    }

    private void updateRunState() {
        // Stopping cancels the scan, evaluation and leave-check tasks but not simulationTask.
        // Running sets phase from whether any shop is entered.
        state = recognizing || simulating ? STATE_RUNNING : STATE_STOPPED;
        if (state == STATE_STOPPED) {
            phase = 0;
            getHandler().removeCallbacks(scanTask);
            getHandler().removeCallbacks(evaluateTask);
            getHandler().removeCallbacks(leaveCheckTask);
        } else {
            phase = (byte) (entryMap.isEmpty() ? 1 : 2);
        }
    }

    /** Runs a scene scan now. */
    public void requestLocation() {
        if (state != STATE_RUNNING) {
            return;
        }
        // Replaces any scheduled scan with one posted now; that scan then reschedules itself.
        getHandler().removeCallbacks(scanTask);
        getHandler().post(scanTask);
    }

    /** Brings the next scene scan forward to scanWait from now. */
    public void scheduleScan() {
        if (state != STATE_RUNNING) {
            return;
        }
        getHandler().removeCallbacks(scanTask);
        getHandler().postDelayed(scanTask, scanWait);
    }

    public void restartEnterShop() {
        requestLocation();
    }

    // ---- stored scene data ----

    /** Loads the shops stored within HISTORY_RETENTION into memory. */
    public void loadFromStorage() {
        // Each record is an array of [shop JSON, BSSID array], the layout storeShop writes.
        JSONArray records = DatabaseUtil.queryRecordsAfter(System.currentTimeMillis());
        if (records == null) {
            return;
        }
        for (int i = 0; i < records.length(); i++) {
            JSONArray record = records.optJSONArray(i);
            AccessPoint shop = record == null ? null : PoiJsonCodec.parseShop(record.optJSONObject(0));
            // Records that do not parse, or that have no shop id, are skipped.
            if (shop == null || TextUtils.isEmpty(shop.shopId)) {
                continue;
            }
            shop.nearBssids = readBssids(record.optJSONArray(1));
            cacheMap.put(shop.shopId, shop);
        }
        SdkLog.logMessage("scene loadFromStorage : " + cacheMap.size());
    }

    /** Drops the stored scene data and the per-shop caches from memory; entered shops stay. */
    public void clearMemory() {
        // entryMap, sources, abMap, leavingShops and pendingReport are not touched here.
        cacheMap.clear();
        localMap.clear();
        historyMap.clear();
        reportedIds.clear();
        matchedShops.clear();
        timestamps.clear();
        seenCounts.clear();
        adaptiveLevels.clear();
        blockedIds.clear();
        categoryWifis.clear();
        connectedShopKeys.clear();
        synchronized (filteredIds) {
            filteredIds.clear();
        }
    }

    public void preloadNationalCache(Context context) {
        // Loads only when nothing is cached, so repeated calls do not reread storage.
        if (context != null && cacheMap.isEmpty()) {
            loadFromStorage();
        }
    }

    /** Stored shops as batches (sceneId = shop id, samples = its stored wifis); poi null for all. */
    public List<ScanBatch> loadShopCache(Context context, String poi) {
        List<ScanBatch> batches = new ArrayList<>();
        JSONArray records = DatabaseUtil.queryRecordsAfter(System.currentTimeMillis());
        if (context == null || records == null) {
            return batches;
        }
        // Walked from last record to first, so the batches come out in reverse storage order.
        for (int i = records.length() - 1; i >= 0; i--) {
            JSONArray record = records.optJSONArray(i);
            AccessPoint shop = record == null ? null : PoiJsonCodec.parseShop(record.optJSONObject(0));
            if (shop == null || TextUtils.isEmpty(shop.shopId) || (poi != null && !poi.equals(shop.shopId))) {
                continue;
            }
            List<ScanSample> samples = new ArrayList<>();
            for (String bssid : readBssids(record.optJSONArray(1))) {
                // Each sample is built from the BSSID alone; the other constructor arguments are
                // null or zero.
                samples.add(new ScanSample(null, bssid, 0, 0, 0, 0L));
            }
            shop.nearBssids = readBssids(record.optJSONArray(1));
            cacheMap.put(shop.shopId, shop);
            batches.add(new ScanBatch(0L, shop.shopId, samples.size(), samples, 0L));
        }
        return batches;
    }

    private static List<String> readBssids(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i).toLowerCase());
            }
        }
        return list;
    }

    /**
     * Stores [shop JSON, lowercased BSSIDs of the scan] under the shop id with the current time.
     * loadFromStorage and loadShopCache read the same layout. Errors are only logged.
     */
    private void storeShop(AccessPoint shop, List<ScanSample> wifis) {
        try {
            JSONArray record = new JSONArray();
            JSONArray shops = PoiJsonCodec.buildShopsJson(Collections.singletonList(shop), false, false);
            record.put(shops.optJSONObject(0));
            JSONArray bssids = new JSONArray();
            if (wifis != null) {
                for (ScanSample s : wifis) {
                    if (s != null && s.bssid != null) {
                        bssids.put(s.bssid.toLowerCase());
                    }
                }
            }
            record.put(bssids);
            DatabaseUtil.insertArrayRecord(shop.shopId, record, System.currentTimeMillis());
        } catch (Exception e) {
            SdkLog.logException("scene storeShop", e);
        }
    }

    /** Re-enters the stored shops whose stored wifis mostly appear in the current scan. */
    public void reportShopResult(int code, String flag, List batches, boolean notify, boolean fromCache) {
        List<ScanSample> current = WifiScanner.getInstance().getWifiList(0);
        List<AccessPoint> shops = new ArrayList<>();
        for (Object o : batches) {
            ScanBatch batch = (ScanBatch) o;
            AccessPoint shop = cacheMap.get(batch.sceneId);
            // A shop qualifies only if cacheMap knows it and hasSameApOverLimit finds enough
            // overlap between its stored wifis and the current scan. code and flag appear only in
            // the log line.
            if (shop != null && WifiScanner.getInstance().hasSameApOverLimit(batch.samples, current)) {
                shops.add(shop);
            }
        }
        SdkLog.logMessage("scene reportShopResult " + code + "," + flag + " : " + shops.size());
        // Passed with countMisses false, so this path can enter stored shops but never leaves any.
        applyShops(shops, SOURCE_WIFI, current, false);
    }

    // ---- scan processing ----

    /** Wifi result: shops known locally are entered now, and the scan is sent for matching. */
    void processResult(int code, boolean flag, List items, String key, ScanBatch batch) {
        List<ScanSample> wifis = new ArrayList<>(batch.samples);
        // Sorted with ChannelDescComparator first; the seen shops follow that order.
        Collections.sort(wifis, new ChannelDescComparator(this));
        List<AccessPoint> seen = new ArrayList<>();
        for (ScanSample s : wifis) {
            AccessPoint shop = findCachedShop(s.ssid, s.bssid);
            if (shop != null && !seen.contains(shop)) {
                seen.add(shop);
            }
        }
        // Local matches are entered without counting misses. Shops that are missing are judged
        // only after the server reply.
        if (!seen.isEmpty()) {
            applyShops(seen, code, wifis, false);
        }
        // An empty scan skips the request and counts a miss at once for every shop entered by this
        // source. Two empty scans in a row therefore leave them.
        if (wifis.isEmpty()) {
            applyShops(new ArrayList<AccessPoint>(), code, wifis, true);
            return;
        }
        // The reply comes back through SceneRequestCallback to onSceneResponse with the same code,
        // flag and scan.
        sendSceneRequest(wifis, null, code, flag, wifis);
    }

    void finishTask() {
        busy = false;
    }

    private AccessPoint findCachedShop(String ssid, String bssid) {
        // Lookup order is the stored BSSID-to-shop mapping from ApCacheManager (BSSID lowercased,
        // colons removed), then each cached shop's nearby BSSIDs, network BSSIDs and beacon rules;
        // the first hit wins. A stored id that cacheMap lacks falls through to the loop.
        if (bssid == null) {
            return null;
        }
        String shopId = ApCacheManager.getStoredValue(ssid, bssid.toLowerCase().replace(":", ""));
        if (!TextUtils.isEmpty(shopId) && cacheMap.containsKey(shopId)) {
            return cacheMap.get(shopId);
        }
        for (AccessPoint shop : cacheMap.values()) {
            if (shop.nearBssids != null && shop.nearBssids.contains(bssid.toLowerCase())) {
                return shop;
            }
            if (shop.networks != null) {
                for (WifiNetwork n : shop.networks) {
                    if (n != null && bssid.equalsIgnoreCase(n.bssid)) {
                        return shop;
                    }
                }
            }
            if (shop.beaconRules != null) {
                for (String rule : shop.beaconRules) {
                    // A beacon rule matches either the BSSID or the SSID, ignoring case.
                    if (bssid.equalsIgnoreCase(rule) || (ssid != null && ssid.equalsIgnoreCase(rule))) {
                        return shop;
                    }
                }
            }
        }
        return null;
    }

    private void sendSceneRequest(List<ScanSample> wifis, List<WifiAp> beacons, int code, boolean flag, List items) {
        List<WifiRecord> records = new ArrayList<>();
        if (wifis != null) {
            for (ScanSample s : wifis) {
                WifiRecord w = new WifiRecord();
                // SSIDs are sent without surrounding quotes.
                w.ssid = WifiScanner.stripQuotes(s.ssid);
                w.bssid = s.bssid;
                w.bandwidth = s.bandwidth;
                w.channel = s.channel;
                w.level = s.level;
                records.add(w);
            }
        }
        List<BleDevice> devices = new ArrayList<>();
        if (beacons != null) {
            for (WifiAp b : beacons) {
                devices.add(new BleDevice(b.ssid, b.bssid, b.rssi));
            }
        }
        // Only the wifis and BLE devices are filled; the other upload fields are null or zero.
        String json = PoiJsonCodec.buildUploadJson(records, null, devices, null, 0.0d, 0.0d, 0L, null, null, null);
        ClientManager.sendNormal(-1, ApiUrls.buildUrl(Config.wifiSyncPath), json,
                new SceneRequestCallback(this, code, flag, items));
    }

    /** Scene reply: its shops are the ones seen by this scan. */
    void onSceneResponse(String json, int code, boolean flag, List items) {
        PoiJsonCodec.ShopResponse response = PoiJsonCodec.parseResponse(json);
        // A server error is reported as event 102 with GET_SCENE_RESULT_SERVER_ERROR. A pending
        // beacon report is still released, so its listener is not left waiting.
        if (response.code != 0) {
            handleResult(response.message, null, null, BaseGeekCallback.GET_SCENE_RESULT_SERVER_ERROR,
                    response.message, null, null);
            releaseReport();
            return;
        }
        List<AccessPoint> shops = response.shops == null ? new ArrayList<AccessPoint>() : response.shops;
        for (AccessPoint shop : shops) {
            if (!TextUtils.isEmpty(shop.shopId)) {
                // Every shop in the reply is remembered in cacheMap, so later scans can match it
                // locally.
                cacheMap.put(shop.shopId, shop);
            }
        }
        // Only wifi results carry the scan and count misses. Other sources enter shops here but
        // never leave them.
        List<ScanSample> wifis = code == SOURCE_WIFI ? (List<ScanSample>) items : null;
        applyShops(shops, code, wifis, code == SOURCE_WIFI);
        releaseReport();
    }

    /**
     * Marks the shops seen and enters the new ones (102). With countMisses, each shop entered by
     * the same source but not in the list counts a miss, and is left (103) at LEAVE_MISS_COUNT.
     */
    void applyShops(List<AccessPoint> shops, int code, List<ScanSample> wifis, boolean countMisses) {
        long now = System.currentTimeMillis();
        List<AccessPoint> entered = new ArrayList<>();
        List<String> seenIds = new ArrayList<>();
        // Duplicate ids in the list are skipped. Each seen shop gets its time recorded, its misses
        // cleared and, when a scan is given, that scan stored.
        for (AccessPoint shop : shops) {
            String id = shop.shopId;
            if (TextUtils.isEmpty(id) || seenIds.contains(id)) {
                continue;
            }
            seenIds.add(id);
            historyMap.put(id, now);
            abMap.remove(id);
            leavingShops.remove(id);
            if (wifis != null) {
                localMap.put(id, wifis);
            }
            // Only shops not yet entered are entered; a shop already held keeps its original
            // source.
            if (!entryMap.containsKey(id)) {
                sources.put(id, code);
                entered.add(shop);
            }
        }
        if (!entered.isEmpty()) {
            // New shops are entered and stored one by one, then reported together in one event
            // 102.
            for (AccessPoint shop : entered) {
                addScene(shop, false);
                storeShop(shop, wifis);
            }
            reportShops(102, entered);
        }
        if (!countMisses) {
            return;
        }
        List<String> left = new ArrayList<>();
        AccessPoint last = null;
        for (AccessPoint shop : entryMap.values()) {
            Integer source = sources.get(shop.shopId);
            // A miss counts only for an entered shop that is absent from this result and was
            // entered by the same source.
            if (seenIds.contains(shop.shopId) || source == null || source != code) {
                continue;
            }
            // Example with LEAVE_MISS_COUNT 2: a shop missing from one wifi result gets miss 1 and
            // a leavingShops time. Missing again gives 2 and it is left. Seeing it in between
            // removes its count.
            int miss = (abMap.containsKey(shop.shopId) ? abMap.get(shop.shopId) : 0) + 1;
            abMap.put(shop.shopId, miss);
            // The first miss time is kept, so checkLeaveTimeout measures from the first miss, not
            // the latest.
            if (!leavingShops.containsKey(shop.shopId)) {
                leavingShops.put(shop.shopId, now);
            }
            if (miss >= LEAVE_MISS_COUNT) {
                left.add(shop.shopId);
                last = shop;
            }
        }
        if (!left.isEmpty()) {
            // last is the final shop reached in the map's iteration order.
            removeShops(left, last);
        }
    }

    private void reportShops(int event, List<AccessPoint> shops) {
        try {
            // The payload is {code: RESULT_SUCCESS, data: shops JSON}, posted through
            // GeekManager.onEvent.
            JSONObject json = new JSONObject();
            json.put(Constants.code, BaseGeekCallback.RESULT_SUCCESS);
            json.put(Constants.data, PoiJsonCodec.buildShopsJson(shops, false, false));
            GeekManager.getInstance().onEvent(event, json);
        } catch (Exception e) {
            SdkLog.logException("scene report " + event, e);
        }
    }

    /** Adds a shop to the entered ones; with report, event 102 is sent for it. */
    public void addScene(AccessPoint shop, boolean report) {
        // Replaces any earlier entry for the same id.
        entryMap.put(shop.shopId, shop);
        if (!sources.containsKey(shop.shopId)) {
            sources.put(shop.shopId, SOURCE_WIFI);
        }
        if (!reportedIds.contains(shop.shopId)) {
            reportedIds.add(shop.shopId);
        }
        lastPoiId = shop.shopId;
        // currentAp is the top entered shop by AccessPointComparator, which need not be the shop
        // just added.
        currentAp = findFirstEnteredScene();
        lastUpdate = System.currentTimeMillis();
        // phase moves to 2 only while running; a stopped manager keeps phase 0.
        if (state == STATE_RUNNING) {
            phase = 2;
        }
        if (report) {
            reportShops(102, Collections.singletonList(shop));
        }
    }

    /** Leaves the given entered shops and reports them in one event 103. */
    public void removeShops(List<String> shopIds, AccessPoint last) {
        List<AccessPoint> left = new ArrayList<>();
        // Cells and wifis are read once, before the loop, and shared by every shop left in this
        // call.
        List<CellEntry> cells = CellManager.getInstance().getCurrentCells(false, false);
        List<ScanSample> wifis = WifiScanner.getInstance().getWifiList(0);
        for (String id : shopIds) {
            AccessPoint shop = entryMap.remove(id);
            // Ids that are not entered are skipped and not reported.
            if (shop == null) {
                continue;
            }
            left.add(shop);
            sources.remove(id);
            abMap.remove(id);
            leavingShops.remove(id);
            matchedShops.remove(id);
            // The leave time goes in timestamps, which cleanExpiredEntries trims.
            timestamps.put(id, System.currentTimeMillis());
            // Cells of a left shop only re-enter it after moving (CellManager.filterBlacklistedCells).
            if (shop.cellCodes != null) {
                for (CellEntry cell : cells) {
                    // Each cell is blocked once, and categoryWifis keeps the wifi scan seen at
                    // that moment.
                    if (shop.cellCodes.contains(cell.cellCode) && !blockedIds.contains(cell.cellCode)) {
                        blockedIds.add(cell.cellCode);
                        categoryWifis.put(cell.cellCode, wifis);
                    }
                }
            }
        }
        currentAp = findFirstEnteredScene();
        // Back to phase 1 when the last shop goes while running.
        if (entryMap.isEmpty() && state == STATE_RUNNING) {
            phase = 1;
        }
        if (!left.isEmpty()) {
            reportShops(103, left);
        }
    }

    public void exitScene(AccessPoint shop) {
        removeShops(Collections.singletonList(shop.shopId), shop);
    }

    public void exitCurrentScene(AccessPoint shop) {
        exitScene(shop);
    }

    // ---- beacons ----

    /** True when the report's beacons name known shops; they are kept for notifyListener. */
    public boolean matchLocation(String ssid, String bssid, ScanReport report, int code) {
        // Each matched shop is kept in matchedShops. The report's sceneId becomes the first match
        // in beacon order.
        List<AccessPoint> shops = matchBeacons(report);
        for (AccessPoint shop : shops) {
            matchedShops.put(shop.shopId, shop);
        }
        if (!shops.isEmpty()) {
            report.sceneId = shops.get(0).shopId;
        }
        return !shops.isEmpty();
    }

    private List<AccessPoint> matchBeacons(ScanReport report) {
        List<AccessPoint> shops = new ArrayList<>();
        if (report.sensorList != null) {
            for (WifiAp beacon : report.sensorList) {
                // Beacons are looked up with the same rules as wifis, by name and address.
                AccessPoint shop = findCachedShop(beacon.ssid, beacon.bssid);
                if (shop != null && !shops.contains(shop)) {
                    shops.add(shop);
                }
            }
        }
        return shops;
    }

    public static void notifyListener(ScanReport report) {
        // Beacon reports are processed on handler 0 as source 3.
        getHandler().post(new ScanReportTask(getInstance(), SOURCE_BEACON, report));
    }

    /** Enters the shops a beacon report matched and hands them to the report's listener. */
    void reportScan(int code, ScanReport report) {
        List<AccessPoint> shops = matchBeacons(report);
        // Set before applyShops so releaseReport below hands the result to this report's listener.
        pendingReport = report;
        applyShops(shops, code, null, false);
        releaseReport();
    }

    public boolean canSkipLocate() {
        // True while running with no beacon report waiting for its result.
        return state == STATE_RUNNING && pendingReport == null;
    }

    /** Sends the report's beacons (and the current wifis) for matching. */
    public void requestLocation(ScanReport report, int code, boolean flag) {
        // Replaces any pending report. The scene reply later releases this one through
        // onSceneResponse.
        pendingReport = report;
        sendSceneRequest(report.scanSamples, report.sensorList, code, flag, report.sensorList);
    }

    /** Ends a beacon report: the listener gets the beacon shops and may scan again. */
    void releaseReport() {
        ScanReport report = pendingReport;
        // Cleared before the listener runs, so a report that the listener starts is not cleared by
        // this call.
        pendingReport = null;
        if (report != null && report.apListListener != null) {
            report.apListListener.onApList(getReadyList());
            // Listeners that are also ScanListeners get clearResults after the list.
            if (report.apListListener instanceof ScanListener) {
                ((ScanListener) report.apListListener).clearResults();
            }
        }
    }

    /** Entered shops that came from beacons, by priority. */
    public List<AccessPoint> getReadyList() {
        List<AccessPoint> list = new ArrayList<>();
        for (AccessPoint shop : entryMap.values()) {
            Integer source = sources.get(shop.shopId);
            // Only beacon-entered shops; shops entered by wifi, cell or location are left out.
            if (source != null && source == SOURCE_BEACON) {
                list.add(shop);
            }
        }
        Collections.sort(list, new AccessPointComparator(this));
        return list;
    }

    public boolean isMatchComplete() {
        return pendingReport == null;
    }

    /** The shop was seen again, so it is no longer on its way out. */
    public void removeFromPending(String shopId) {
        leavingShops.remove(shopId);
        abMap.remove(shopId);
    }

    public void removeFromCache(String shopId) {
        cacheMap.remove(shopId);
    }

    public void removeFromLocal(String shopId) {
        localMap.remove(shopId);
    }

    public void removeFromHistory(String shopId) {
        historyMap.remove(shopId);
    }

    public void removeFromReported(String shopId) {
        reportedIds.remove(shopId);
    }

    public void removeFromMatched(String shopId) {
        matchedShops.remove(shopId);
    }

    public void removeFromAbMap(String shopId) {
        abMap.remove(shopId);
    }

    /** Drops a POI from every store; an entered one is left (103). */
    public void removePoi(String poiId) {
        // An entered POI is left first, so the app gets event 103 before the stores forget it.
        if (entryMap.containsKey(poiId)) {
            removeShops(Collections.singletonList(poiId), entryMap.get(poiId));
        }
        removeFromCache(poiId);
        removeFromLocal(poiId);
        removeFromHistory(poiId);
        removeFromReported(poiId);
        removeFromMatched(poiId);
    }

    // ---- cells ----

    /**
     * Cells whose cached poi is known. With query, event 112 gets those shops (12006 for none);
     * otherwise they are entered.
     */
    public void onSceneScan(List<CellEntry> cells, boolean notify, boolean query) {
        List<AccessPoint> shops = new ArrayList<>();
        for (CellEntry cell : cells) {
            // Only cells flagged inCache and carrying a poi id count.
            if (cell == null || !cell.inCache || TextUtils.isEmpty(cell.poiId)) {
                continue;
            }
            // findShop prefers the entered shop, then cacheMap, and otherwise builds a bare shop
            // with the stored fence polygons.
            AccessPoint shop = findShop(cell.poiId);
            if (!shops.contains(shop)) {
                shops.add(shop);
            }
            if (shop.cellCodes == null) {
                shop.cellCodes = new ArrayList<>();
            }
            // Cell codes accumulate as cells are seen; checkCellRegistration and removeShops use
            // them to leave shops and block cells.
            if (!shop.cellCodes.contains(cell.cellCode)) {
                shop.cellCodes.add(cell.cellCode);
            }
        }
        if (query) {
            if (shops.isEmpty()) {
                if (notify) {
                    // With notify false, an empty query returns silently.
                    GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_CELL_NOT_CACHE);
                }
                return;
            }
            reportShops(112, shops);
            return;
        }
        // Cell matches enter shops without counting misses; checkCellRegistration handles their
        // leaving.
        applyShops(shops, SOURCE_CELL, null, false);
    }

    private AccessPoint findShop(String poiId) {
        AccessPoint shop = entryMap.get(poiId);
        if (shop == null) {
            shop = cacheMap.get(poiId);
        }
        if (shop == null) {
            shop = new AccessPoint();
            shop.shopId = poiId;
            // A shop built here is not put in cacheMap.
            shop.boundaries = DatabaseUtil.queryPolygons(poiId);
        }
        return shop;
    }

    /** Leaves the cell-entered shops none of whose cells is among the given ones. */
    public void checkCellRegistration(List<CellEntry> cells) {
        List<String> left = new ArrayList<>();
        AccessPoint last = null;
        for (AccessPoint shop : entryMap.values()) {
            Integer source = sources.get(shop.shopId);
            // Only cell-entered shops with known cell codes are checked; other shops are never
            // left here.
            if (source == null || source != SOURCE_CELL || shop.cellCodes == null) {
                continue;
            }
            boolean registered = false;
            for (CellEntry cell : cells) {
                // One shared cell is enough to keep the shop.
                if (cell != null && shop.cellCodes.contains(cell.cellCode)) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                left.add(shop.shopId);
                last = shop;
            }
        }
        if (!left.isEmpty()) {
            removeShops(left, last);
        }
    }

    /** True while riding a rail scene, whose leaving is checked against the cells. */
    public boolean containsBlackBssid(List<CellEntry> cells) {
        // The cells are only checked for being non-empty. The answer then depends on whether a
        // rail-category shop is entered.
        return cells != null && !cells.isEmpty() && isHighSpeedRailRiding();
    }

    /** True when every cached cell is a resident (blocked) cell. */
    public boolean handleBlackBssids(List<CellEntry> cells) {
        boolean any = false;
        // Returns false as soon as one cached cell is not blocked, and a list with no cached cells
        // also gives false. Example: cached cells A (blocked) and B (not) give false; A alone
        // gives true.
        for (CellEntry cell : cells) {
            if (cell != null && cell.inCache) {
                if (!blockedIds.contains(cell.cellCode)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    public JSONArray buildJsonArray() {
        JSONArray array = new JSONArray();
        for (CellEntry cell : CellManager.getInstance().getCurrentCells(false, false)) {
            if (cell != null && !TextUtils.isEmpty(cell.cellCode)) {
                array.put(cell.cellCode);
            }
        }
        return array;
    }

    // ---- location ----

    /** A fence match at this WGS-84 point: event 112 with its shop, entered while recognizing. */
    public void locateAt(double lat, double lon) {
        // Converted to GCJ-02 before the lookup. wgs84ToGcj02 takes longitude first, and its
        // result holds longitude at [0] and latitude at [1].
        double[] gcj = CoordUtil.wgs84ToGcj02(lon, lat);
        LatLng point = new LatLng(gcj[1], gcj[0]);
        lastLocationPoint = point;
        List<String> pois = DatabaseUtil.findKeysNear(point, null);
        if (pois == null || pois.isEmpty()) {
            GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_OUTSIDE_FENCE);
            return;
        }
        // Only the first POI found near the point is used.
        AccessPoint shop = findShop(pois.get(0));
        reportShops(112, Collections.singletonList(shop));
        // While stopped the app still gets event 112, but nothing is entered.
        if (state == STATE_RUNNING) {
            applyShops(Collections.singletonList(shop), SOURCE_LOCATION, null, false);
        }
    }

    /** True when the WGS-84 point is inside an entered shop's fence. */
    public boolean isInsideAnyFence(double lon, double lat) {
        return findShopAt(lon, lat) != null;
    }

    /** True when no entered shop around the point has one of the categories, so those are looked up. */
    public boolean checkEnterFenceWithCategory(double lon, double lat, JSONArray categories) {
        // Empty or missing categories answer false, so nothing is looked up.
        if (categories == null || categories.length() == 0) {
            return false;
        }
        double[] gcj = CoordUtil.wgs84ToGcj02(lon, lat);
        LatLng point = new LatLng(gcj[1], gcj[0]);
        for (AccessPoint shop : entryMap.values()) {
            if (shop.boundaries == null || !PolygonUtil.containsPoint(point, shop.boundaries)) {
                continue;
            }
            for (int i = 0; i < categories.length(); i++) {
                // Any requested category found on an entered shop that contains the point answers
                // false.
                if (categories.optInt(i) == shop.categoryId) {
                    return false;
                }
            }
        }
        return true;
    }

    private AccessPoint findShopAt(double lon, double lat) {
        double[] gcj = CoordUtil.wgs84ToGcj02(lon, lat);
        LatLng point = new LatLng(gcj[1], gcj[0]);
        // Returns the first entered shop whose polygon holds the point, in map iteration order.
        for (AccessPoint shop : entryMap.values()) {
            if (shop.boundaries != null && PolygonUtil.containsPoint(point, shop.boundaries)) {
                return shop;
            }
        }
        return null;
    }

    public boolean isLocationInStore(double lon, double lat) {
        return isInsideAnyFence(lon, lat);
    }

    public boolean isPoiInStore(String poiId) {
        // Memory is checked first, then storage.
        return cacheMap.containsKey(poiId) || DatabaseUtil.hasRecordByKey(poiId);
    }

    /** Asks for the scene of a neighbour cell's POI with the current wifi scan. */
    public void requestAssistPoi(String poiId) {
        // lastPoiId becomes the requested POI, but the request carries only the current wifi scan.
        // The reply is processed as source 4, without counting misses.
        lastPoiId = poiId;
        List<ScanSample> wifis = WifiScanner.getInstance().getWifiList(0);
        sendSceneRequest(wifis, null, SOURCE_LOCATION, false, wifis);
    }

    /**
     * Checks the entered shops for leaving: a wifi shop on its way out longer than leaveShopDelay
     * is left; a shop with geo checking gets a LocationCheckTask once checkInterval has passed.
     */
    public void checkLeaveTimeout() {
        long now = System.currentTimeMillis();
        List<String> left = new ArrayList<>();
        AccessPoint last = null;
        for (Map.Entry<String, Long> e : leavingShops.entrySet()) {
            // Strictly longer than Config.leaveShopDelay since the first miss. Leaving entries
            // whose shop is no longer entered are ignored.
            if (now - e.getValue() > Config.leaveShopDelay && entryMap.containsKey(e.getKey())) {
                left.add(e.getKey());
                last = entryMap.get(e.getKey());
            }
        }
        if (!left.isEmpty()) {
            removeShops(left, last);
        }
        AccessPoint shop = findFirstEnteredScene();
        // Geo checking applies only to the top entered shop, and only after Config.checkInterval
        // without an update.
        if (shop != null && shop.geoCheckEnabled && now - lastUpdate >= Config.checkInterval) {
            // The last known location is read now and handed to a LocationCheckTask on handler 0.
            Location location = com.lorleza.geek.sdk.tracker.LocationTracker.getInstance()
                    .getLastKnownLocation(GeekManager.getInstance().context, null);
            getHandler().post(new LocationCheckTask(this, location));
        }
        // While shops are still on their way out, another check is scheduled one leaveShopDelay
        // later, replacing any pending one.
        if (!leavingShops.isEmpty() && state == STATE_RUNNING) {
            getHandler().removeCallbacks(leaveCheckTask);
            getHandler().postDelayed(leaveCheckTask, Config.leaveShopDelay);
        }
    }

    public void cancelDelayedStopTask() {
        getHandler().removeCallbacks(leaveCheckTask);
    }

    // ---- scene state ----

    public AccessPoint findFirstEnteredScene() {
        // Sorts a copy with AccessPointComparator; null when nothing is entered.
        List<AccessPoint> list = new ArrayList<>(entryMap.values());
        if (list.isEmpty()) {
            return null;
        }
        Collections.sort(list, new AccessPointComparator(this));
        return list.get(0);
    }

    public AccessPoint getCurrentScene() {
        return currentAp;
    }

    public boolean containsPoi(String poiId) {
        return poiId != null && entryMap.containsKey(poiId);
    }

    public boolean hasActivePoi() {
        return !entryMap.isEmpty();
    }

    public boolean isMatchedScene(String scene) {
        return scene != null && entryMap.containsKey(scene);
    }

    /** True while a shop entered through wifi is held. */
    public boolean hasWifiCoverage() {
        for (String id : entryMap.keySet()) {
            Integer source = sources.get(id);
            if (source != null && source == SOURCE_WIFI) {
                return true;
            }
        }
        return false;
    }

    public boolean isHighSpeedRailRiding() {
        for (AccessPoint shop : entryMap.values()) {
            // While countK is -1, only a shop whose categoryId is -1 would match.
            if (shop.categoryId == countK) {
                return true;
            }
        }
        return false;
    }

    /** The scene holds: the shop (first entered one for null) counts as seen now. */
    public void updateScene(AccessPoint shop, List<ScanSample> wifis) {
        AccessPoint scene = shop != null ? shop : findFirstEnteredScene();
        // lastUpdate is refreshed even when no shop is entered.
        lastUpdate = System.currentTimeMillis();
        if (scene != null) {
            historyMap.put(scene.shopId, lastUpdate);
            if (wifis != null) {
                localMap.put(scene.shopId, wifis);
            }
        }
    }

    public void updateEnterTime() {
        updateScene(null, null);
    }

    /** Resets the location tracking of the scene check. */
    public void reset() {
        lastUpdate = 0L;
        lastLocationPoint = null;
    }

    public void resetState() {
        currentAp = findFirstEnteredScene();
        reset();
        abMap.clear();
        leavingShops.clear();
        // phase becomes 1 when running and 0 otherwise, whatever is entered.
        phase = (byte) (state == STATE_RUNNING ? 1 : 0);
    }

    public void clearStates() {
        matchedShops.clear();
        leavingShops.clear();
        abMap.clear();
        // Dropping the pending report means its listener is never called.
        pendingReport = null;
    }

    /** "interval-count" for leave acceleration: the shortest shop check interval of the entered shops. */
    public static String getLeaveShopConfig(Map<String, AccessPoint> entered) {
        // Zero intervals are ignored; with none set the result starts with 0. Example: intervals
        // 60000 and 30000 with leaveShopWifiCount 3 give "30000-3".
        long interval = 0L;
        for (AccessPoint shop : entered.values()) {
            if (shop.apConfig != null && shop.apConfig.checkInterval > 0
                    && (interval == 0L || shop.apConfig.checkInterval < interval)) {
                interval = shop.apConfig.checkInterval;
            }
        }
        return interval + "-" + getInstance().leaveShopWifiCount;
    }

    /** Average strongest signal recorded for the shop by AdaptiveWifiManager. */
    public void computeAdaptiveLevel(String shopId) {
        List<Integer> records = AdaptiveWifiManager.getInstance().signalRecords == null ? null
                : AdaptiveWifiManager.getInstance().signalRecords.get(shopId);
        if (records == null || records.isEmpty()) {
            return;
        }
        int sum = 0;
        for (Integer level : records) {
            sum += level;
        }
        // Integer division truncates toward zero: levels -60 and -65 sum to -125 and give -62.
        adaptiveLevels.put(shopId, sum / records.size());
    }

    /** The current scene moves to the next entered shop when it is the one going. */
    public void promoteNextShop(String shopId) {
        // Acts only when the departing shop is the current one. The first other shop by priority
        // then becomes current, or null when none remains.
        if (currentAp == null || !shopId.equals(currentAp.shopId)) {
            return;
        }
        currentAp = null;
        List<AccessPoint> list = new ArrayList<>(entryMap.values());
        Collections.sort(list, new AccessPointComparator(this));
        for (AccessPoint shop : list) {
            if (!shopId.equals(shop.shopId)) {
                currentAp = shop;
                break;
            }
        }
    }

    public void markTimestamp(String shopId) {
        timestamps.put(shopId, System.currentTimeMillis());
    }

    public void recordShopSeen(String shopId) {
        Integer count = seenCounts.get(shopId);
        seenCounts.put(shopId, count == null ? 1 : count + 1);
    }

    /** Drops known shops past their expiry and leave times older than HISTORY_RETENTION. */
    public void cleanExpiredEntries() {
        long now = System.currentTimeMillis();
        for (AccessPoint shop : cacheMap.values()) {
            // Entered shops are kept even when expired, and an expireTime of 0 or less never
            // expires. Removing during the loop is allowed by ConcurrentHashMap's weakly
            // consistent iterators.
            if (shop.expireTime > 0 && shop.expireTime < now && !entryMap.containsKey(shop.shopId)) {
                cacheMap.remove(shop.shopId);
            }
        }
        for (Map.Entry<String, Long> e : timestamps.entrySet()) {
            // Entries older than Config.HISTORY_RETENTION are dropped.
            if (now - e.getValue() > Config.HISTORY_RETENTION) {
                timestamps.remove(e.getKey());
            }
        }
    }

    /** Result of a scene step: shops are entered, otherwise event 102 carries the failure code. */
    public void handleResult(String error, List<AccessPoint> shops, StoredScanRecord record, int code,
                             String message, String key, ScanBatch batch) {
        // busy is cleared first, so the next evaluation can run whatever the outcome.
        busy = false;
        if (shops != null && !shops.isEmpty()) {
            // Shops in a successful result enter as wifi without counting misses, with the batch's
            // samples stored as their scan.
            applyShops(shops, SOURCE_WIFI, batch == null ? null : batch.samples, false);
            return;
        }
        SdkLog.logMessage("scene result " + code + " : " + message + " , " + error);
        // A failure reaches the app as event 102 carrying only the code.
        GeekManager.getInstance().notifyCallback(false, 102, code);
    }
}
