/*
 * Keeps a process-wide tracker of geofenced shops and turns location fixes into scene queries.
 * startLocating posts LocateTask on handler 0, which calls requestFix. The fix comes back through
 * a DispatchTask to locationCallback, whose success path runs locateAt, while a failure retries
 * once and then reports. correctLocation feeds host-supplied coordinates into the same locateAt
 * after interception checks. The fences list and fenceStates map are shared with processLocation,
 * FallbackCallback and WifiCheckTask, which prune or consult them; release nulls them and drops
 * the instance, so the next getInstance builds a fresh one.
 */
package com.lorleza.geek.sdk.location;

import android.location.Location;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.listener.LocationResultListener;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.ApConfig;
import com.lorleza.geek.sdk.model.GeoPoint;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.thread.CoordUtil;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.ListUtil;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.ResourceStrings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class LocationTracker {
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile LocationTracker instance = null;
    /**
     * Tracked shops; addFence skips entries already contained, so a shop appears at most once by
     * equals. Null after release.
     */
    List<AccessPoint> fences;
    /**
     * Per-shopId membership map. Every write in this class stores false, so only the presence of a
     * key matters, as isFenceFree and addFenceIfAbsent rely on.
     */
    Map<String, Boolean> fenceStates;
    /**
     * Receives DispatchTask results while locating is true; the constructor installs the default
     * one.
     */
    LocationCallback locationCallback;
    /**
     * Receiver that DispatchTask uses when no locating request is active and fences is non-empty.
     */
    LocationCallback secondaryCallback;
    /**
     * Restored to Config.DEFAULT_ACCURACY whenever processLocation finds the device outside every
     * fence, and after FallbackCallback's third failure.
     */
    float defaultAccuracy = Config.DEFAULT_ACCURACY;
    /**
     * Set by processLocation: the base interval, or the multiplied one when most recent speeds are
     * slow.
     */
    long retryInterval = Config.RETRY_INTERVAL;
    /**
     * True from startLocating until a fix succeeds, the retry fails, locateAt finds a POI already
     * known to SceneManager, or release runs.
     */
    boolean locating;
    long lastTime;
    private LocateTask locateTask;
    private RestartTask restartTask;
    /**
     * Failures in the current attempt; LocateTask zeroes it, so each attempt gets exactly one
     * retry.
     */
    private int gpsFailCount = 0;
    /**
     * Consecutive GPS hits per poiId in locateAt. It is cleared whenever the target changes, so it
     * holds at most one key.
     */
    private Map<String, Integer> hitCounts = new ArrayMap<>();
    /**
     * poiId of the previous GPS hit; empty after a handoff or after an outside-fence result.
     */
    private String lastTarget;
    /**
     * Up to five of the most recent speeds from recordSpeed, oldest first.
     */
    private List<Float> speedHistory;
    /**
     * 上一次移动端持有有效的经纬度
     * */
    private double lastLongitude = 0.0;
    /**
     * Zeroed together with lastLongitude when requestFix gets a null fix.
     */
    private double lastLatitude = 0.0;
    /**
     * Consecutive FallbackCallback failures; processLocation and reset zero it.
     */
    int failCount = 0;

    private LocationTracker() {
        if (fences == null) {
            fences = new ArrayList<>();
        }
        if (fenceStates == null) {
            fenceStates = new ArrayMap<>();
        }
        if (speedHistory == null) {
            speedHistory = new ArrayList<>();
        }
        if (locationCallback == null) {
            // Default callback. On success it clears the retry counter and locating, then matches
            // the fix against fences with fromThirdParty false. The first failure of an attempt
            // requests another fix; the second ends the attempt and reports a failed query.
            locationCallback = new LocationCallback() {
                @Override
                public final void onLocation(Location loc) {
                    gpsFailCount = 0;
                    locating = false;
                    locateAt(loc.getLongitude(), loc.getLatitude(), false, null);
                }

                @Override
                public final void onFailure() {
                    gpsFailCount++;
                    if (gpsFailCount != 1) {
                        locating = false;
                        SdkLog.logResource(R.string.geek_sdk_log_374);
                        GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_FAILED);
                        return;
                    }
                    SdkLog.logResource(R.string.geek_sdk_log_373);
                    LocationTracker.this.requestFix();
                }
            };
        }
    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once an instance exists,
     * and the inner test stops two racing threads from both constructing one.
     */
    public static LocationTracker getInstance() {
        if (instance == null) {
            synchronized (LocationTracker.class) {
                if (instance == null) {
                    instance = new LocationTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Rejects with 12001 while GeekManager is active. Rejects with 12002 only when locating is set
     * and the GPS locator is still requesting, so a stale locating flag alone does not block a new
     * request.
     */
    public final void startLocating() {
        if (GeekManager.getInstance().active) {
            GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_REQUIRE_INIT);
            return;
        }
        SdkLog.logResource(R.string.geek_sdk_log_395);
        if (locating && com.lorleza.geek.sdk.tracker.LocationTracker.getInstance().requesting) {
            SdkLog.logResource(R.string.geek_sdk_log_375);
            GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_LOCATING);
            return;
        }
        locating = true;
        // One LocateTask is created lazily and reposted for every request.
        if (locateTask == null) {
            locateTask = new LocateTask();
        }
        HandlerManager.getInstance().getHandler(0).post(locateTask);
    }

    final void requestFix() {
        // Asks the tracker-package locator for one fix with a 6000 ms limit. The outcome is posted
        // as a DispatchTask on handler 0, where LocateTask and RestartTask also run.
        com.lorleza.geek.sdk.tracker.LocationTracker.getInstance().requestLocation(GeekManager.getInstance().context, false, true, 6000L, new LocationResultListener() {

            @Override
            public final void onLocationChanged(String provider, Location loc) {
                try {
                    if (loc != null) {
                        // Keeps the raw fix coordinates, and a null fix resets them to 0.0. A
                        // failure here is reported but does not stop the dispatch below.
                        lastLongitude = loc.getLongitude();
                        lastLatitude = loc.getLatitude();
                    } else {
                        lastLongitude = 0.0D;
                        lastLatitude = 0.0D;
                    }
                } catch (Throwable t) {
                    CrashHandler.getInstance().reportException(t);
                }
                SdkLog.logResource(R.string.geek_sdk_log_394);
                HandlerManager.getInstance().getHandler(0).post(new DispatchTask(LocationTracker.this, loc));
            }

            @Override
            public final void onLocationReset() {
                SdkLog.logResource(R.string.geek_sdk_log_394);
                // A reset is delivered as a null location, which DispatchTask turns into
                // onFailure.
                HandlerManager.getInstance().getHandler(0).post(new DispatchTask(LocationTracker.this, null));
            }
        });
    }

    /**
     * Clears fences, their states, speeds and counters, but leaves locating, the callbacks and the
     * instance in place; release calls this before nulling those.
     */
    public final void reset() {
        SdkLog.logResource(R.string.geek_sdk_log_379);
        failCount = 0;
        if (speedHistory != null) {
            speedHistory.clear();
        }
        if (fences != null) {
            fences.clear();
        }
        if (fenceStates != null) {
            fenceStates.clear();
        }
        retryInterval = Config.RETRY_INTERVAL;
    }
    /**
     * Adds the shop once, by equals, and separately ensures a false state entry for its shopId.
     * Re-adding a listed shop whose state was removed therefore restores the state without
     * duplicating the shop.
     */
    public final void addFence(AccessPoint shop) {
        if (fences != null && !fences.contains(shop)) {
            final ApConfig apConfig;
            // A fence flagged needFill that has no base samples is seeded with the current Wi-Fi
            // scan as its first sample.
            if ((apConfig = shop.apConfig) != null && apConfig.needFill && (shop.baseSamples == null || shop.baseSamples.size() == 0)) {
                shop.baseSamples = WifiScanner.getInstance().getWifiList(0);
                SdkLog.logMessage("识别到围栏场景补充当前环境作为第一个wifi样本数据：" + (shop.baseSamples != null ? shop.baseSamples.size() : 0));
            }
            fences.add(shop);
        }
        if (fenceStates != null && !fenceStates.containsKey(shop.shopId)) {
            fenceStates.put(shop.shopId, false);
        }
    }

    /**
     * Removes the shop and its state by shopId. The state is removed and the name logged even when
     * the list did not contain the shop.
     */
    public final void removeFence(AccessPoint x) {
        if (this.fences == null) {
            return;
        }else if (x == null) {
            return;
        }else if (this.fences.contains(x)) {
            this.fences.remove(x);
        }

        this.fenceStates.remove(x.shopId);
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_646,x.name);
    }

    //根据id去除围栏缓存
    public final void removeFenceById(String id) {
        if (this.fences == null) {
            return;
        }else if (id == null) {
            return;
        }

        // Iterator removal avoids ConcurrentModificationException; only the first shop with this
        // id is removed.
        Iterator<AccessPoint> iterator = this.fences.iterator();
        while (iterator.hasNext()) {
            AccessPoint x = iterator.next();
            if (id.equals(x.shopId)) {
                iterator.remove();
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_646,x.name);
                break;
            }
        }

        // The state entry is removed even when no listed shop matched.
        this.fenceStates.remove(id);
    }

    /**
     * Adds only when no state exists for x.shopId, so a shop whose state survives without a list
     * entry is not re-added. Any exception, such as from a null x, is swallowed.
     */
    public final void addFenceIfAbsent(AccessPoint x) {
        try {
            if (this.fenceStates == null||this.fenceStates.containsKey(x.shopId)) return;
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_844,x.shopId);
            addFence(x);
        } catch (Exception ignored){

        }

    }

    /**
     * Entry point for coordinates supplied by the host. Interception and daily-BSSID checks decide
     * whether they are used. Used coordinates are converted to WGS84 and matched with
     * fromThirdParty true; otherwise the query ends as another scene recognized.
     */
    public final void correctLocation(double lon, double lat, String coordType, JSONArray excludeCat) {
        if (!SceneManager.getInstance().hasWifiCoverage()) {
            boolean interceptGps = false;
            SceneManager manager = SceneManager.getInstance();
            // Interception runs only when it is configured (validity time nonzero and speed
            // threshold at most 500) and a scene has already been entered.
            if (manager.locationValidityTime != 0 && manager.speedThreshold <= 500) {
                if (SceneManager.getInstance().findFirstEnteredScene() != null) {
                    boolean recentAndFast = false;
                    Location location = com.lorleza.geek.sdk.tracker.LocationTracker.getInstance().getLastKnownLocation(GeekManager.getInstance().context, null);
                    if (location != null) {
                        long ts = location.getTime();
                        float speed = location.getSpeed();
                        long currentTimeS = System.currentTimeMillis();
                        // Example: with validity 60000 ms and threshold 10, a last fix 30000 ms
                        // old at speed 15 sets recentAndFast, so the coordinates are intercepted.
                        if ((currentTimeS - ts) < manager.locationValidityTime && speed > manager.speedThreshold) {
                            recentAndFast = true;
                        } else {
                            SdkLog.logMessage("no meet locaiton or speed ：" + (currentTimeS - ts) + " , speed : " + speed);
                        }
                    }
                    if (recentAndFast) {
                        interceptGps = true;
                    } else {
                        List<ScanSample> wifis = WifiScanner.getInstance().getWifiList(manager.wifiValidityTime);
                        SdkLog.logMessage("wifi wifiValidityTime : " + manager.wifiValidityTime + " , wifi count ： " + (wifis != null ? wifis.size() : 0));
                        // Otherwise, a recent Wi-Fi list shorter than wifiCountThreshold
                        // intercepts; a null list does not.
                        interceptGps = (wifis != null && wifis.size() < manager.wifiCountThreshold);
                    }
                }
            } else {
                SdkLog.logMessage("地铁识别过程中经纬度拦截识别配置未开启");
            }

            // Reached with interception off or not triggered. A matched daily BSSID also routes to
            // the other-scene result below.
            if (!interceptGps && !WifiSceneManager.getInstance().isMatchedDailyBssid()) {
                // A zero longitude or latitude is rejected with 12005.
                if (!(lon == 0.0D) && !(lat == 0.0D)) {
                    if(GeekManager.getInstance().active) {
                        GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_REQUIRE_INIT);
                        return;
                    }

                    double[] converted;
                    // coordType must be non-null, since a String switch on null throws
                    // NullPointerException. Unknown types are passed on unconverted, as if already
                    // WGS84.
                    switch (coordType) {
                        case "BD09":
                            converted = CoordUtil.bd09ToWgs84(lon, lat);
                            this.locateAt(converted[0], converted[1], true, excludeCat);
                            return;
                        case "GCJ02":
                            converted = CoordUtil.gcj02ToWgs84(lon, lat);
                            this.locateAt(converted[0], converted[1], true, excludeCat);
                            return;
                        default:
                            this.locateAt(lon, lat, true, excludeCat);
                            return;
                    }
                }
                GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_COORDINATE_ANOMALY);
                return;
            }
        }
        // Reached when Wi-Fi coverage exists, interception triggered, or the daily BSSID matched.
        SdkLog.logMessage("拦截经纬度触发成功");
        GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_OTHER_SCENE_RECOGNIZED);
    }

    /**
     * Matches a WGS84 point against the fence databases. Work happens only when the point is
     * outside every fence SceneManager knows, or when checkEnterFenceWithCategory accepts it;
     * otherwise the method only logs.
     */
    private void locateAt(final double lon, final double lat, boolean fromThirdParty, final JSONArray excludedCats) {
        if (!SceneManager.getInstance().isInsideAnyFence(lon, lat) || SceneManager.getInstance().checkEnterFenceWithCategory(lon, lat, excludedCats)) {
            final FenceManager fenceMgr = FenceManager.getInstance();
            final LatLng fenceBound;
            LatLng fenceResult;
            // Database lookups use GCJ-02. LatLng takes latitude first, hence converted[1] before
            // converted[0].
            double[] converted = CoordUtil.wgs84ToGcj02(lon, lat);
            fenceBound = new LatLng(converted[1], converted[0]);

            SdkLog.logResourceFormatted(R.string.geek_sdk_log_352, fenceBound.longitude, fenceBound.latitude);
            // Tries the entry bounds first. The leave bounds are used only when no entry match is
            // found.
            LatLng foundFencePoint = DatabaseUtil.findMatchingPoint("sd183542536453436232343936", fenceBound, excludedCats, new FenceManager.FenceEnterMatcher(fenceMgr));
            if (foundFencePoint == null) {
                foundFencePoint = DatabaseUtil.findMatchingPoint("sd1835421332514046453243232343936", fenceBound, excludedCats, new FenceManager.NationalEnterMatcher(fenceMgr));
            }

            if (foundFencePoint == null) {
                SdkLog.logResource(R.string.geek_sdk_log_376);
                fenceResult = fenceBound;
            } else {
                String poiId = foundFencePoint.poiId;
                // A match without a poiId counts as no match.
                if (TextUtils.isEmpty(poiId)) {
                    SdkLog.logResource(R.string.geek_sdk_log_376);
                    fenceResult = fenceBound;
                } else {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_359, poiId);
                    // The queried point itself carries the result: valid and poiId are set only
                    // here.
                    fenceBound.valid = true;
                    fenceBound.poiId = poiId;
                    fenceResult = fenceBound;
                }
            }

            if (fenceResult.valid) {
                // A POI that SceneManager already holds ends the request without another query.
                if (SceneManager.getInstance().containsPoi(fenceResult.poiId)) {
                    locating = false;
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_648, fenceResult.poiId);
                } else {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_649, fenceResult.poiId);
                    // Coordinates from correctLocation are handed to SceneManager at once, in lat,
                    // lon argument order.
                    if (fromThirdParty) {
                        SdkLog.logResource(R.string.geek_sdk_log_650);
                        SceneManager.getInstance().locateAt(lat, lon);
                    } else {
                        // A GPS fix must hit the same POI repeatedly before SceneManager is asked;
                        // lastTarget records which POI the counts belong to.
                        if (TextUtils.isEmpty(lastTarget)) {
                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_651, fenceResult.poiId);
                            lastTarget = fenceResult.poiId;
                        } else {
                            if (!fenceResult.poiId.equals(lastTarget)) {
                                SdkLog.logResourceFormatted(R.string.geek_sdk_log_652, fenceResult.poiId, lastTarget);
                                hitCounts.clear();
                            }

                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_653, fenceResult.poiId);
                            lastTarget = fenceResult.poiId;
                        }

                        // Example with a limit of 3: hits P and P restart locating after
                        // Config.RETRY_DELAY with counts 1 and 2, and the third P hands off. A hit
                        // on Q in between clears the counts, so Q starts at 1.
                        if (this.hitCounts.containsKey(fenceResult.poiId)) {
                            int curCount = (this.hitCounts.get(fenceResult.poiId) + 1);
                            this.hitCounts.put(fenceResult.poiId, curCount);
                        } else {
                            this.hitCounts.put(fenceResult.poiId, 1);
                        }

                        Integer cntObj = (Integer)this.hitCounts.get(fenceResult.poiId);
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_654, fenceResult.poiId, cntObj);
                        if (cntObj >= Config.MAX_REPEAT_COUNT) {
                            hitCounts.clear();
                            lastTarget = "";
                            SdkLog.logResource(R.string.geek_sdk_log_655);
                            SceneManager.getInstance().locateAt(lat, lon);
                        } else {
                            // RestartTask is created once and reposted; it calls startLocating on
                            // whatever instance getInstance returns at that time.
                            if (restartTask == null) {
                                restartTask = new RestartTask();
                            }

                            HandlerManager.getInstance().getHandler(0).postDelayed(restartTask, Config.RETRY_DELAY);
                        }
                    }
                }
            } else {
                // No POI: the repeat tracking is reset and the query reports outside-fence.
                lastTarget = "";
                hitCounts.clear();
                SdkLog.logResource(R.string.geek_sdk_log_656);
                GeekManager.getInstance().notifyCallback(false, 112, BaseGeekCallback.QUERY_SCENE_RESULT_OUTSIDE_FENCE);
            }
        } else {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_647, lon, lat);
        }

    }

    /**
     * False when a state exists for id; true otherwise, including after release leaves fenceStates
     * null.
     */
    public final boolean isFenceFree(String id) {
        if (this.fenceStates != null && this.fenceStates.containsKey(id)) {
            SceneManager.getInstance();
            return false;
        }
        return true;
    }

    /**
     * Reconciles fences with a fix. It keeps states for fences whose leave area contains the point
     * and drops them for the rest. It then adapts retryInterval from recent speeds and, when the
     * point is inside no fence and no Wi-Fi is visible, purges entered shops. Any exception,
     * including from a null loc or fences nulled by release, is swallowed.
     */
    final void processLocation(Location loc) {
        try {
            failCount = 0;
            double[] converted = CoordUtil.wgs84ToGcj02(loc.getLongitude(), loc.getLatitude());
            LatLng cameraPos = new LatLng(converted[1], converted[0]);
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_352, cameraPos.longitude, cameraPos.latitude);
            boolean insideAny = false;
            for (AccessPoint shop : fences) {
                boolean inLeave = FenceManager.getInstance().isInsideLeaveFence(cameraPos, shop.boundaries, shop.categoryIds);
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_355, shop.name, inLeave);
                LatLng lastPosition;
                if ((lastPosition = SceneManager.getInstance().lastLocationPoint) != null) {
                    double dy = cameraPos.latitude - lastPosition.latitude;
                    double dx = cameraPos.longitude - lastPosition.longitude;
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_353, dx, dy);
                    inLeave = FenceManager.getInstance().isInsideLeaveFence(cameraPos, shop.boundaries, shop.categoryIds);
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_356, shop.name, inLeave);
                } else {
                    SdkLog.logResource(R.string.geek_sdk_log_660);
                }
                // Leaving any one fence also clears the speed history, so the slow-speed rule
                // below falls back to the base interval.
                if (!inLeave) {
                    fenceStates.remove(shop.shopId);
                    speedHistory.clear();
                    retryInterval = Config.RETRY_INTERVAL;
                    continue;
                }
                fenceStates.put(shop.shopId, false);
                insideAny = true;
            }

            // Example: speeds 5, 10, 30, 12, 8 give four below 20, so the interval is multiplied;
            // speeds 5, 10, 30, 40, 8 give three, so the base interval stays.
            if (speedHistory != null && speedHistory.size() >= 5) {
                int slowCount = 0;
                for (float spd : speedHistory) {
                    if (spd < 20.0F) {
                        slowCount++;
                    }
                }
                if (slowCount > 3) {
                    retryInterval = Config.RETRY_INTERVAL * Config.RETRY_MULTIPLIER;
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_366, retryInterval);
                } else {
                    retryInterval = Config.RETRY_INTERVAL;
                }
            } else {
                retryInterval = Config.RETRY_INTERVAL;
            }

            if (!insideAny) {
                this.defaultAccuracy = Config.DEFAULT_ACCURACY;
                List<ScanSample> wifis = WifiScanner.getInstance().getWifiList(0);
                // Visible Wi-Fi only triggers a warning toast, and the fences are kept.
                if (wifis != null && !wifis.isEmpty()) {
                    SdkLog.logResource(R.string.geek_sdk_log_382);
                    ResourceStrings.toast(GeekManager.getInstance().context, R.string.geek_sdk_log_382);
                } else {
                    SdkLog.logResource(R.string.geek_sdk_log_381);
                    List<String> purgedIds = new ArrayList<>();
                    AccessPoint lastPurged = null;
                    // Only shops that SceneManager has entered and whose category is allowed are
                    // purged. Iterator removal lets the loop continue past each purge, and
                    // afterwards SceneManager drops the purged shops in one batch.
                    Iterator<AccessPoint> iterator = fences.iterator();
                    while (iterator.hasNext()) {
                        AccessPoint shop = iterator.next();
                        SceneManager manager = SceneManager.getInstance();
                        String shopId = shop.shopId;
                        if ((manager.entryMap != null && manager.entryMap.containsKey(shopId)) && CategoryManager.getInstance().isAllowed(shop.categoryId)) {
                            lastPurged = shop;
                            purgedIds.add(shop.shopId);
                            iterator.remove();
                            SceneManager.getInstance().computeAdaptiveLevel(shop.shopId);
                            SceneManager.getInstance().promoteNextShop(shop.shopId);
                            SceneManager.getInstance().removeFromAbMap(shop.shopId);
                            SceneManager.getInstance().markTimestamp(shop.shopId);
                            SceneManager.getInstance().recordShopSeen(shop.shopId);
                        }
                    }
                    if (!purgedIds.isEmpty()) {
                        byte phase = SceneManager.getInstance().phase;
                        SceneManager.getInstance().removeShops(purgedIds, lastPurged);
                        return;
                    }
                    return;
                }
            }
            return;
        } catch (Exception ignored) {
        }
    }

    /**
     * Keeps a sliding window of five: at five entries the oldest is dropped before appending, so
     * 1..5 followed by 6 gives 2..6.
     */
    public final void recordSpeed(float speed) {
        if (speedHistory == null) return;
        if (speedHistory.size() > 4) {
            speedHistory.remove(0);
            speedHistory.add(speed);
        } else {
            speedHistory.add(speed);
        }
    }

    /**
     * 获取配置的缓存过期时间（毫秒）
     */
    static long getCacheTimeout() {
        // The timeout is the second element of a JSON array, in milliseconds. Empty text, fewer
        // than two elements or a parse error yield 120000. A non-numeric second element makes
        // optLong return 0, which rejects every cached fix unless its time lies in the future.
        String jsonStr = Config.CACHE_TIMEOUT_JSON;
        if (TextUtils.isEmpty(jsonStr)) return 120000L;
        try {
            JSONArray arr = new JSONArray(jsonStr);
            if (arr.length() < 2) return 120000L;
            return arr.optLong(1);
        } catch (Exception e) {
            return 120000L;
        }
    }

    /**
     * 计算位置到围栏边界的最小距离，并加上默认精度
     */
    public static float minDistanceToFence(double lng, double lat, List<LatLng> bounds, List<Integer> accuracies) {
        // Returns the smallest distance from the point to any edge of the closed polygon bounds,
        // with the last vertex joined back to the first.
        double minDist = 0.0;
        Integer avgAccuracy = ListUtil.mostFrequent(accuracies);
        // Fallback used when the point, a vertex or the computation is bad: 2 plus the most
        // frequent accuracy, or 2 plus Config.BASE_COUNT when there is none. For example, a most
        // frequent value of 10 gives 12.
        long baseDistance = avgAccuracy == null ? 2 + Config.BASE_COUNT : 2 + avgAccuracy;
        try {
            if (Double.isInfinite(lng) || Double.isNaN(lng) || Double.isInfinite(lat) || Double.isNaN(lat)) {
                return baseDistance + Config.DEFAULT_ACCURACY;
            }
            GeoPoint target = new GeoPoint(lng, lat);
            // Empty bounds skip the loop; minDist stays 0, so only Config.DEFAULT_ACCURACY is
            // returned.
            int n = bounds.size();
            boolean first = true;
            for (int i = 0; i < n; i++) {
                LatLng start = bounds.get(i);
                LatLng end = bounds.get(i == n - 1 ? 0 : i + 1);
                if (Double.isInfinite(start.latitude) || Double.isNaN(start.latitude) || Double.isInfinite(start.longitude) || Double.isNaN(start.longitude)) {
                    return baseDistance + Config.DEFAULT_ACCURACY;
                }
                if (Double.isInfinite(end.latitude) || Double.isNaN(end.latitude) || Double.isInfinite(end.longitude) || Double.isNaN(end.longitude)) {
                    return baseDistance + Config.DEFAULT_ACCURACY;
                }
                GeoPoint p1 = new GeoPoint(start.latitude, start.longitude);
                GeoPoint p2 = new GeoPoint(end.latitude, end.longitude);
                double d = target.distanceToSegment(p1, p2);
                // The first edge seeds minDist, since 0.0 cannot serve as a starting minimum.
                if (first || d < minDist) {
                    first = false;
                    minDist = d;
                }
            }
            return (float) minDist + Config.DEFAULT_ACCURACY;
        } catch (Throwable ignored) {
        }
        return baseDistance + Config.DEFAULT_ACCURACY;
    }

    /**
     * 检查当前环境是否与任何围栏wifi匹配
     */
    public final boolean checkWifiScan(List<ScanSample> scanList) {
        // Returns false only when some fence with an allowed category has no matching sample. No
        // fences, all fences matched, or any exception all return true.
        try {
            SdkLog.logResource(R.string.geek_sdk_log_657);
            if (fences == null || fences.isEmpty()) {
                return true;
            }
            for (AccessPoint shop : fences) {
                if (shop != null) {
                    boolean matched = false;
                    // A null or empty scan leaves matched false, so any fence with an allowed
                    // category fails the check.
                    if (scanList != null && !scanList.isEmpty()) {
                        List pairList = shop.wifiSamples;
                        List<ScanSample> baseSamples = shop.baseSamples;
                        boolean pairMatch = WifiScanner.getInstance().matchesApPairList(pairList, scanList);
                        boolean wifiMax = WifiScanner.getInstance().hasSameApOverLimit(baseSamples, scanList);
                        for (ScanSample s : scanList) {
                            // The pair and over-limit results are per fence, yet they still count
                            // only if at least one sample is at or above Config.MIN_CHANNEL.
                            if (s != null && s.channel >= Config.MIN_CHANNEL && (DeviceInfo.matchesAnyWildcard(s.ssid, shop.wifiTags) || DeviceInfo.hasMatchingAp(s.ssid, s.bssid, shop.wifiIdentities) || pairMatch || wifiMax)) {
                                matched = true;
                                SdkLog.logResource(R.string.geek_sdk_log_659);
                                break;
                            }
                        }
                    }
                    boolean allCond = CategoryManager.getInstance().isAllowed(shop.categoryId);
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_658, matched, allCond);
                    if (!matched && allCond) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    final class RestartTask implements Runnable {
        @Override
        public final void run() {
            LocationTracker.getInstance().startLocating();
        }
    }

    final class LocateTask implements Runnable {
        @Override
        public final void run() {
            gpsFailCount = 0;
            LocationTracker.this.requestFix();
        }
    }


    /**
     * Synchronized on the class, like instance creation. It nulls the shared state so later calls
     * on a stale reference hit the null checks, and drops the singleton so that getInstance builds
     * a new one.
     */
    public static synchronized void release() {
        if (instance == null) {
            return;
        }
        instance.reset();
        instance.locating = false;
        instance.fences = null;
        instance.speedHistory = null;
        instance.fenceStates = null;
        instance.secondaryCallback = null;
        instance.locationCallback = null;
        instance = null;
    }

    /**
     * onLocation receives a non-null fix; onFailure stands for a missing fix, which DispatchTask
     * produces from a null location.
     */
    public abstract static class LocationCallback {

        public abstract void onLocation(Location loc);

        public abstract void onFailure();
    }

}
