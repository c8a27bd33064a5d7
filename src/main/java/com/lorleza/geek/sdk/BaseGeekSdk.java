/*
 * Static entry points that pass app calls on to singleton managers, mostly GeekManager. Start,
 * stop, sync, upload and POI requests post a task to the handler from
 * HandlerManager.getHandler(0), so that work runs later on that handler's thread, in post order.
 * queryScene, calcFenceDistance, checkCurrentCityScene, updateInfo and updateEnterShopLogic run on
 * the caller's thread instead. The shared gate is GeekManager.readstar, often paired with
 * compare_st. Until readstar is true, gated calls either return quietly or report
 * QUERY_SCENE_RESULT_REQUIRE_INIT.
 */
package com.lorleza.geek.sdk;

import android.os.Handler;
import android.text.TextUtils;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.listener.TaskManager;
import com.lorleza.geek.sdk.tracker.LocationTracker;
import com.lorleza.geek.sdk.logging.LogParserRegistry;
import com.lorleza.geek.sdk.location.ApCacheManager;
import com.lorleza.geek.sdk.location.CellManager;
import com.lorleza.geek.sdk.location.ClearMemoryTask;
import com.lorleza.geek.sdk.location.EventCache;
import com.lorleza.geek.sdk.location.FenceManager;
import com.lorleza.geek.sdk.location.SyncFencesTask;
import com.lorleza.geek.sdk.location.SyncWifisTask;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.location.LoadStorageTask;
import com.lorleza.geek.sdk.location.WifiSyncTask;
import com.lorleza.geek.sdk.location.LocationReporter;
import com.lorleza.geek.sdk.location.CoordinatesUploadTask;
import com.lorleza.geek.sdk.location.LocationUploadTask;
import com.lorleza.geek.sdk.location.ReportLocationTask;
import com.lorleza.geek.sdk.location.LocationUpdateListener;
import com.lorleza.geek.sdk.location.StartSimulationTask;
import com.lorleza.geek.sdk.location.StartServicesTask;
import com.lorleza.geek.sdk.location.StopSimulationTask;
import com.lorleza.geek.sdk.location.StopServicesTask;
import com.lorleza.geek.sdk.location.UploadTask;
import com.lorleza.geek.sdk.location.WifiScanner;
import com.lorleza.geek.sdk.thread.CoordUtil;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.DebugLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseGeekSdk {

    public static final String INIT_PARAM_UUID = "uuid";
    public static final String INIT_PARAM_TOKEN = "token";
    public static final String INIT_PARAM_IMEI = "imei";
    public static final String INIT_PARAM_OAID = "oaid";
    public static final String INIT_PARAM_OPEN_ID = "openid";
    public static final String INIT_PARAM_ANDROID_ID = "androidId";
    public static final String INIT_PARAM_SCAN_WIFI_COUNT = "scanWifiCount";
    public static final String INIT_PARAM_DELAY_DOWNLOAD = "delayDownload";
    public static final String INIT_PARAM_CLIENT_LOCATION = "clientLocation";
    /**
     * INIT_PARAM_CONTEXT and CONTEXT below hold the same string, so either constant names the same
     * key.
     */
    public static final String INIT_PARAM_CONTEXT = "Context";

    public static final String INIT_PARAM_ACCESS_KEY = "accessKey";
    public static final String INIT_PARAM_CACHE_URL = "cacheUrl";
    public static final String INIT_PARAM_SCENE_URL = "sceneUrl";
    public static final String INIT_PARAM_LOG_URL = "logUrl";
    public static final String INIT_PARAM_FTP_URL = "ftpUrl";
    public static final String INIT_PARAM_EVENT_URL = "eventUrl";
    public static final String INIT_PARAM_REGISTER_URL = "registerUrl";
    public static final String INIT_PARAM_GEO_URL = "";
    // 批量gps点地址转换接口
    public static final String INIT_PARAM_MULTI_GEO_URL = "multiGeoUrl";
    public static final String INIT_PARAM_CITY_NAME = "cityName";
    public static final String INIT_PARAM_INTERFACE_TRANSIT_RESULT = "interfaceTransitResult";

    public static final String FILE_PATH = "filePath";
    public static final String CONTEXT = "Context";

    public static final String COORDINATE_WGS84 = "";
    public static final String COORDINATE_GCJ02 = "";
    public static final String COORDINATE_BD09 = "";

    // 附近 POI url 请求接口参数
    public static final String NEARBY_POI_URL_PARAM_LNG = "lng";
    public static final String NEARBY_POI_URL_PARAM_LAT = "lat";
    public static final String NEARBY_POI_URL_PARAM_COORDINATE = "coordinate";
    public static final String NEARBY_POI_URL_PARAM_CATEGORY_LIST = "categoryList";
    public static final String NEARBY_POI_URL_PARAM_DISTANCE = "distance";
    public static final String NEARBY_POI_URL_PARAM_PARENT_CATEGORY_LIST = "parentCategoryList";

    public static final int GEEK_SCENE_FUNCTION_START = 3101;
    public static final int GEEK_SCENE_FUNCTION_STOP = 3102;

    /**
     * 初始化 Geek SDK
     */
    public static void init(JSONObject config, BaseGeekCallback callback) {
        // Passes null as the cloud client; the three-argument overload forwards one that the
        // caller supplies.
        GeekManager.getInstance().initialize(config, callback, null);
    }

    /**
     * 初始化 Geek SDK
     */
    public static void init(JSONObject config, BaseGeekCallback callback, GeekCloudClient geekCloudClient) {
        GeekManager.getInstance().initialize(config, callback, geekCloudClient);
    }

    /**
     * 开始场景识别
     */
    public static void startSceneRecognization() {
        GeekManager geekManager = GeekManager.getInstance();

        DebugLog.log("start");

        // Before readstar is set this returns with no callback, unlike queryScene, which reports
        // REQUIRE_INIT.
        if (false == geekManager.readstar)
            return;

        // The handler lookups are null-checked and exceptions are swallowed, so a failed start is
        // silent; the services actually start later, when StartServicesTask runs on handler 0.
        try {
            Handler handler;
            HandlerManager handlerManager = HandlerManager.getInstance();
            if (handlerManager == null)
                return;

            handler = handlerManager.getHandler(0);
            if (null == handler)
                return;

            handler.post(new StartServicesTask(geekManager));
        } catch (Exception ignored) {

        }
    }

    /**
     * 查询场景，flag 为 true 时先请求定位
     * 使用前置条件，先调用 init 接口
     */
    public static void queryScene(boolean flag) {
        GeekManager geekManager = GeekManager.getInstance();
        // Needs readstar true and compare_st false, the same condition isRunning reports; any
        // other state triggers the REQUIRE_INIT callback below.
        if ((geekManager.readstar) && (!geekManager.compare_st)) {
            // When Config.enabledFlag is 0, the call ends with no upload and no callback.
            if (Config.enabledFlag != 0) {
                geekManager.reportStatus();
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_682, flag);
                if (flag) {
                    // compare_down marks a location request still in flight, so a second call
                    // reports LOCATION_REQUESTING instead of starting another request.
                    if (geekManager.compare_down) {
                        geekManager.notifyCallback(false, BaseGeekCallback.EVENT_SDK_QUERY_SCENE,
                                BaseGeekCallback.QUERY_SCENE_RESULT_LOCATION_REQUESTING);
                        return;
                    }

                    // Set before the request is made, so a repeat call during the request is
                    // turned away; nothing in this class clears the flag.
                    geekManager.compare_down = true;

                    LocationTracker.getInstance()
                            .requestLocation(GeekManager.getInstance().context,
                                    false, true,
                                    3000, new LocationUpdateListener(geekManager));
                } else {
                    // Zeros and nulls mean no explicit position. The four-argument overload
                    // rejects zero coordinates, so only this path reaches uploadLocation with
                    // them.
                    CellManager.getInstance().uploadLocation(0.0, 0.0, null, null);
                }
            }
        } else {
            geekManager.notifyCallback(false, BaseGeekCallback.EVENT_SDK_QUERY_SCENE,
                    BaseGeekCallback.QUERY_SCENE_RESULT_REQUIRE_INIT);
        }
    }

    /**
     * 指纹定位
     */
    public static void querySceneByFingerprint() {
        // Not gated on readstar. The event cache is flushed at once, while WifiSyncTask runs about
        // 1000 ms later on handler 0.
        LocationReporter ls = LocationReporter.getInstance();
        EventCache.getInstance().flush();
        HandlerManager.getInstance().getHandler(0)
                .postDelayed(new WifiSyncTask(ls), 1000);
    }

    /**
     * 查询附近场景
     */
    public static void queryScene(double longitude, double latitude, String coordinate, JSONArray categoryJSONArray) {
        GeekManager geekManager = GeekManager.getInstance();
        SdkLog.logMessage("queryScene() longitude : " + longitude
                + " , latitude : " + latitude
                + " , coordinate : " + coordinate
                + " , categoryJSONArray : " + ((null == categoryJSONArray) ? null : categoryJSONArray.toString()));
        if ((geekManager.readstar) && (!geekManager.compare_st)) {
            if (Config.enabledFlag != 0) {
                // Each coordinate must be nonzero and the coordinate type non-empty. For example,
                // (116.4, 0.0, "GCJ02") or (116.4, 39.9, null) reports PARAMETER_WRONG.
                if (longitude != 0 && latitude != 0 && !TextUtils.isEmpty(coordinate)) {
                    CellManager.getInstance().uploadLocation(longitude, latitude, coordinate, categoryJSONArray);
                } else {
                    geekManager.notifyCallback(false, BaseGeekCallback.EVENT_SDK_QUERY_SCENE,
                            BaseGeekCallback.QUERY_SCENE_RESULT_PARAMETER_WRONG);
                }
            }
        } else {
            geekManager.notifyCallback(false, BaseGeekCallback.EVENT_SDK_QUERY_SCENE,
                    BaseGeekCallback.QUERY_SCENE_RESULT_REQUIRE_INIT);
        }
    }

    /**
     * 停止场景识别
     */
    public static void stopSceneRecognization() {
        GeekManager geekManager = GeekManager.getInstance();

        DebugLog.log("stop");

        if (false == geekManager.readstar)
            return;

        try {
            Handler handler;
            HandlerManager handlerManager = HandlerManager.getInstance();
            if (handlerManager == null)
                return;

            handler = handlerManager.getHandler(0);
            if (handler == null)
                return;

            // Drops every task still queued on handler 0, including pending starts, syncs and
            // uploads. StopServicesTask therefore runs next instead of after that backlog.
            handler.removeCallbacksAndMessages(null);
            handler.post(new StopServicesTask(geekManager));
        } catch (Exception ignored) {

        }
    }

    /**
     * 退出 Geek SDK
     */
    public static void release() {
        // Not gated on readstar; release always goes straight to GeekManager.
        GeekManager.releaseResources();
    }

    /**
     * 获取都加滤清洁规则
     */
    public static void queryFilterRule() {
        GeekManager pgeekManager = GeekManager.getInstance();
        // Like the posting methods down to uploadLog, this has no readstar check and returns at
        // once; the task does its work later on handler 0.
        HandlerManager.getInstance().getHandler(0)
                .post(new SyncFencesTask(pgeekManager));
    }

    /**
     * 获取都加滤清洁规则版本号
     */
    public static void queryFilterRuleVersion() {
        GeekManager pgeekManager = GeekManager.getInstance();
        HandlerManager.getInstance().getHandler(0)
                .post(new SyncWifisTask(pgeekManager));
    }

    /**
     * 返回附近 POI http url
     */
    public static void queryNearbyPoiUrl(JSONObject params) {
        GeekManager pgeekManager = GeekManager.getInstance();
        HandlerManager.getInstance().getHandler(0)
                .post(new ReportLocationTask(pgeekManager, params));
    }

    /**
     * 返回附近 POI
     */
    public static void queryNearbyPoi(double lng, double lat, String coordinate, double distance, JSONArray categoryList, String response) {
        GeekManager pgeekManager = GeekManager.getInstance();
        // All arguments, including response, are passed to LocationUploadTask unchanged; this
        // method checks none of them.
        HandlerManager.getInstance().getHandler(0)
                .post(new LocationUploadTask(pgeekManager, lng, lat, coordinate, distance, categoryList, response));
    }

    /**
     * 返回附近的 POI
     */
    public static void queryNearbyPoi(JSONArray coords, String coordinateType, double roundRadius, JSONArray categoryList, String pType) {
        GeekManager pgeekManager = GeekManager.getInstance();
        HandlerManager.getInstance().getHandler(0)
                .post(new CoordinatesUploadTask(pgeekManager, coords, coordinateType, roundRadius, categoryList, pType));
    }

    /**
     * 上传 log
     */
    public static void uploadLog() {
        GeekManager pgeekManager = GeekManager.getInstance();
        HandlerManager.getInstance().getHandler(0)
                .post(new UploadTask(pgeekManager));
    }

    /**
     * 控制record.log记录开关
     */
    public static void setRecordLogSwitch(boolean enabled) {
        // Passes the switch straight to GeekManager, with no readstar gate.
        GeekManager.getInstance().setEnabled(enabled);
    }

    /**
     * 装载配置数据
     */
    public static void loadConfigData() {
        GeekManager geekManager = GeekManager.getInstance();
        // Before readstar is set, both loadConfigData and clearConfigData do nothing and give no
        // callback.
        if (!geekManager.readstar) {
            return;
        }
        HandlerManager.getInstance().getHandler(0)
                .post(new LoadStorageTask(geekManager));
    }

    /**
     * 清除配置数据
     */
    public static void clearConfigData() {
        GeekManager geekManager = GeekManager.getInstance();
        if (!geekManager.readstar) {
            return;
        }
        HandlerManager.getInstance().getHandler(0)
                .post(new ClearMemoryTask(geekManager));
    }

    public static void setAppState(boolean isForeground) {
        GeekManager.getInstance().mHasLocation = isForeground;
    }

    /**
     * 开始 test 场景识别
     *
     * @param testEndTime test 结束时间
     * @param endTime     扫描结束时间
     */
    public static void startSceneRecognizationForTest(int testEndTime, long endTime) {
        GeekManager mGeekManager = GeekManager.getInstance();

        if (!mGeekManager.readstar) {
            return;
        }

        try {
            Handler handler;
            HandlerManager hm = HandlerManager.getInstance();
            if (hm == null)
                return;

            handler = hm.getHandler(0);
            if (null == handler)
                return;

            // Both times go to StartSimulationTask unchanged; testEndTime is an int while endTime
            // is a long.
            handler.post(new StartSimulationTask(mGeekManager, testEndTime, endTime));
        } catch (Exception ignored) {

        }
    }

    /**
     * 结束 test 识别
     */
    public static void stopSceneRecognizationForTest() {
        GeekManager geekManager = GeekManager.getInstance();

        if (!geekManager.readstar) {
            return;
        }

        try {
            Handler handler;
            HandlerManager hm = HandlerManager.getInstance();

            if (hm == null) {
                return;
            }

            handler = hm.getHandler(0);
            if (handler == null) {
                return;
            }

            // Unlike stopSceneRecognization, this does not clear the handler queue first, so
            // earlier queued tasks still run before StopSimulationTask.
            handler.post(new StopSimulationTask(geekManager));
        } catch (Exception ignored) {

        }
    }

    /**
     * 计算距离
     *
     * @param longitude        经度
     * @param latitude         纬度
     * @param coordinateSystem 坐标系类型
     * @param cityName         场景城市名
     * @param cityAdCodeArray  行政区划编码数组
     */
    public static Double[] calcFenceDistance(double longitude,
                                             double latitude,
                                             String coordinateSystem,
                                             String cityName,
                                             JSONArray cityAdCodeArray) {
        GeekManager geekManager = GeekManager.getInstance();

        // Inputs are logged before any check, so rejected calls also leave a log line.
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_867,
                longitude,
                latitude,
                coordinateSystem,
                cityName,
                cityAdCodeArray != null ? cityAdCodeArray.toString() : "null");

        // Failures return null rather than an empty array, so callers must null-check. A
        // coordinate that is exactly 0 counts as a failure too.
        if (!geekManager.readstar) {
            SdkLog.logResource(R.string.geek_sdk_log_865);
            return null;
        }

        if ((longitude == 0d) || (latitude == 0d)) {
            SdkLog.logResource(R.string.geek_sdk_log_866);
            return null;
        }

        // center starts as the raw input. Only the GCJ02 and WGS84 branches replace it with
        // converted values; BD09 and unrecognised names keep the input.
        double[] center = new double[2];

        center[0] = longitude;
        center[1] = latitude;

        // The switch matches the literal names, not the COORDINATE_ constants. A null
        // coordinateSystem throws NullPointerException here, because a String switch calls
        // hashCode.
        switch (coordinateSystem) {
            case "BD09":
                // BD09 坐标保持不变
                CoordUtil.bd09ToGcj02(longitude, latitude);
                break;
            case "GCJ02":
                center = CoordUtil.convertGcj02(longitude, latitude);
                CoordUtil.convertGcj02(longitude, latitude);
                break;
            case "WGS84":
                center = CoordUtil.wgs84ToGcj02(longitude, latitude);
                break;
            default:
                break;
        }

        // The city name and its normalised code are saved before any distance is computed, in both
        // result branches.
        geekManager.saveData(cityName, LocationTracker.getInstance().normalizeCityName(cityName));

        // A null or empty array gives a one-element result from the overload without an ad code.
        // Otherwise there is one entry per code, in order: three codes give a Double[3], with
        // result[i] for code i.
        if (cityAdCodeArray == null || cityAdCodeArray.length() == 0) {
            Double[] result = new Double[1];
            result[0] = FenceManager.getInstance().getFenceBuffer(center[0], center[1]);
            return result;
        } else {
            int size = cityAdCodeArray.length();
            Double[] result = new Double[size];
            for (int index = 0; index < size; index++) {
                // optString gives an empty string when an element is missing, so every index still
                // gets a lookup.
                String adCode = cityAdCodeArray.optString(index);
                double item = FenceManager.getInstance().getFenceBuffer(center[0], center[1], adCode);
                result[index] = item;
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_860, item);
            }
            return result;
        }
    }

    /**
     * 判断当前 城市名 是否有开启场景
     */
    public static boolean checkCurrentCityScene(String cityName) {
        GeekManager geekManager = GeekManager.getInstance();
        boolean hasCityScene;

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_862, cityName);

        if (!geekManager.readstar) {
            SdkLog.logResource(R.string.geek_sdk_log_865);
            return false;
        }

        // An empty or null name returns false without calling saveData.
        if (TextUtils.isEmpty(cityName))
            return false;

        // 将城市名转换为 adcode
        String cityCode = LocationTracker.getInstance().normalizeCityName(cityName);

        // The cache check comes first, and saveData runs whatever it returns.
        hasCityScene = GeekManager.hasCachedFile(cityCode);
        geekManager.saveData(cityName, cityCode);

        return hasCityScene;
    }

    /**
     * 自定义解析类接口
     */
    public static void setLogParser(IParser iParser) {
        // Overwrites the registry's parser field, so the last call wins.
        LogParserRegistry.getInstance().logParser = iParser;
    }

    /**
     * 再次请求 Nearby POI，利用Interface_transit 提供的 key
     */
    public static void queryNearbyPoi() {
        GeekManager pgeekManager = GeekManager.getInstance();
        // Runs on the caller's thread, unlike the posting overloads above.
        pgeekManager.tryRefresh();
    }

    /**
     * 获取log信息并展示
     */
    public static void setLogInfo(String log) {
        GeekManager pgeekManager = GeekManager.getInstance();
        pgeekManager.showMessage(log);
    }

    /**
     * 清理缓存的 uuid
     */
    public static void clearUuid(String uuid) {
        GeekManager pgeekManager = GeekManager.getInstance();
        pgeekManager.submitRequest(uuid);
    }


    /**
     * 更新启用 Interface Transit Result 解析接口信息
     */
    public static boolean updateInfo(String key, String cityName) {
        GeekManager geekManager = GeekManager.getInstance();
        boolean hasKeyValue = false;
        boolean hasCityValue = false;
        // Both conditions must hold. "open".equals also copes with a null updateInfoSwitch, which
        // simply returns false.
        if ((!"open".equals(Constants.updateInfoSwitch)) || (!geekManager.readstar)) {
            return false;
        }

        if (!TextUtils.isEmpty(key)) {
            hasKeyValue = true;
            // The in-memory cacheKey keeps the key exactly as given, while the stored copy is
            // trimmed and then XOR-encrypted. For example, " abc " is cached as " abc " and stored
            // as encryptXor("abc").
            geekManager.cacheKey = key;

            String keyStr = Prefs.getString(geekManager.context, "", "");
            String changeKey = geekManager.cacheKey.trim();
            // The stored copy is written when nothing is stored yet, or when the stored policy int
            // equals 1. Otherwise the earlier stored key stays.
            if (TextUtils.isEmpty(keyStr)) {
                Prefs.putString(geekManager.context, "", CryptoUtils.encryptXor(changeKey));
            } else {
                int usePolicy = Prefs.getInt(geekManager.context, "", 0);
                if (usePolicy == 1) {
                    Prefs.putString(geekManager.context, "", CryptoUtils.encryptXor(changeKey));
                }
            }
        }
        if (!TextUtils.isEmpty(cityName)) {
            // 将城市名转换为 adcode
            String cityCode = LocationTracker.getInstance().normalizeCityName(cityName);

            // A name that normalises to an empty code is neither counted nor saved.
            if (!TextUtils.isEmpty(cityCode)) {
                hasCityValue = true;

                geekManager.saveData(cityName, cityCode);
            }
        }

        // Returns true if either input was accepted. For example, an empty key with a recognised
        // city still returns true.
        return hasKeyValue || hasCityValue;
    }

    /**
     * 设置 设备云请求使用的 wifi 个数
     */
    public static void setScanWifiCount(int scanWifiCount) {
        GeekManager.getInstance().scanWifiCount = scanWifiCount;
    }

    /**
     * 获取 Geek SDK 是否在运行的状态
     */
    public static boolean isRunning() {
        GeekManager geekManager = GeekManager.getInstance();
        return geekManager.readstar && !geekManager.compare_st;
    }

    /**
     * 提供给用户添加的打开/关闭热点回调
     */
    public static void setSceneFunction(GeekSceneFunctionInterface geekSceneFunctionInterface) {
        GeekManager.getInstance().sceneFunction = geekSceneFunctionInterface;
    }

    public static String getVersionName() {
        return "4.3.1.1";
    }

    /**
     * 更新进门/出门逻辑
     * <p>
     * 进门时触发wifi扫描
     * 出门时执行任务
     */
    public static void updateEnterShopLogic(boolean isEnterShop) {
        GeekManager geekManager = GeekManager.getInstance();
        if (geekManager.readstar && (!geekManager.compare_st)) {
            // Entering starts a WiFi scan tagged with this method's name; leaving runs every
            // TaskManager task on the caller's thread.
            if (isEnterShop) {
                WifiScanner.getInstance().startScan("updateEnterShopLogic");
            } else {
                TaskManager.getInstance().runAll();
            }
        } else {
            // The not-ready case reuses the EVENT_SDK_QUERY_SCENE event with the REQUIRE_INIT
            // result, the same as queryScene.
            geekManager.notifyCallback(false, BaseGeekCallback.EVENT_SDK_QUERY_SCENE,
                    BaseGeekCallback.QUERY_SCENE_RESULT_REQUIRE_INIT);
        }
    }


    /**
     * 设置温度数据
     */
    public static void setTemperature(int temperature) {
        // Written straight to the ApCacheManager field, with no readstar check.
        ApCacheManager.getInstance().temperature = temperature;
    }

}
