/*
 * Holds the SDK's process-wide state and drives its lifecycle. initialize validates the app's
 * config, stores it in fields and in Config's URL statics, then posts the rest of setup to handler
 * 0, where either an existing protocol key or a key negotiation ends in finishInit. The flags
 * compare_st, readstar and active make initialize refuse while releasing, registered or
 * registering, and start does nothing until readstar is set. Results reach the app's
 * BaseGeekCallback through notifyCallback, either directly on the caller's thread or posted to
 * handler 7. releaseResources stops services, tears down the other singletons and resets the flags
 * before reporting event 116.
 */
package com.lorleza.geek.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.BaseGeekSdk;
import com.lorleza.geek.sdk.GeekCloudClient;
import com.lorleza.geek.sdk.GeekSceneFunctionInterface;
import com.lorleza.geek.sdk.ble.scan.BluetoothScanner;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseHelper;
import com.lorleza.geek.sdk.event.EventReporter;
import com.lorleza.geek.sdk.event.EventType;
import com.lorleza.geek.sdk.event.PrefStore;
import com.lorleza.geek.sdk.event.ScreenCounter;
import com.lorleza.geek.sdk.listener.Task;
import com.lorleza.geek.sdk.listener.TaskManager;
import com.lorleza.geek.sdk.payload.BaseRequest.RequestCallback;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.sensor.SensorCounter;
import com.lorleza.geek.sdk.sensor.SensorMonitor;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.payload.CacheUtils;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.Prefs;
import com.lorleza.geek.sdk.thread.StringDecoder;
import com.lorleza.geek.sdk.thread.ThreadPoolManager;
import com.lorleza.geek.sdk.tracker.LocationTracker;

import java.security.SecureRandom;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The SDK's core: init, state flags, callback delivery, start/stop and release. Callbacks go to
 * the app on handler 7; init work runs on handler 0.
 */
public final class GeekManager {

    /**
     * Created lazily by getInstance with double-checked locking. volatile makes the fully
     * constructed instance visible to other threads.
     */
    private static volatile GeekManager instance = null;

    /**
     * Holds the application context when the app's context offers one. Set by initialize and read
     * by many other classes through the singleton.
     */
    public Context context;
    /** Init succeeded and release has not run since. */
    public volatile boolean readstar;
    /** Init, including the key negotiation, has finished. */
    public volatile boolean finished;
    /** Init is running. */
    public volatile boolean active;
    /** Release is running. */
    public volatile boolean compare_st;
    /** queryScene is waiting for a location fix. */
    public volatile boolean compare_down;
    /** The app is in the foreground (setAppState). */
    public volatile boolean mHasLocation = true;
    public String cacheKey;
    /**
     * Read from the config on init. When the config has no value, the current field value is kept
     * as the default.
     */
    public int scanWifiCount;
    public GeekSceneFunctionInterface sceneFunction;
    public GeekCloudClient cloudClient;
    public JSONObject params;
    public String accessKey;
    public String appSecret;
    /** The app's uuid, the id the SDK reports itself by. */
    public String currentCityId;
    public boolean autoReport = true;
    public boolean debugEnabled;
    /**
     * Set at the start of the init work, just before UploadManager.checkRefresh runs. Cleared by
     * releaseResources.
     */
    public volatile boolean needRefresh;
    /** Server time minus elapsedRealtime, from the key negotiation; 0 while unknown. */
    public long calibrationOffset;

    /**
     * Replaced on every initialize call, even a rejected one, so the rejection code reaches the
     * newest caller.
     */
    private BaseGeekCallback callback;
    private String token;
    private String androidId;
    /**
     * Read and written only under the screenReceiver monitor, so a repeated start or stop does not
     * register or unregister twice.
     */
    private boolean screenReceiverRegistered;

    /**
     * Counts screen on and off transitions through ScreenCounter while registered by
     * startServices.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                ScreenCounter.getInstance().recordBrightScreen();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                ScreenCounter.getInstance().recordDarkScreen();
            }
        }
    };

    private GeekManager() {
    }

    public static GeekManager getInstance() {
        if (instance == null) {
            synchronized (GeekManager.class) {
                if (instance == null) {
                    instance = new GeekManager();
                }
            }
        }
        return instance;
    }

    /**
     * synchronized, so concurrent calls check and set active one after another. The checks run in
     * a fixed order and the first failing one sends its code synchronously as event 101. For
     * example, a config missing both uuid and token reports INIT_RESULT_UID_NULL, because uuid is
     * checked first.
     */
    public synchronized void initialize(JSONObject config, BaseGeekCallback callback, GeekCloudClient cloudClient) {
        this.callback = callback;
        // A release in progress takes precedence over every other state.
        if (compare_st) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_RELEASING);
            return;
        }
        if (readstar) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_REGISTERED);
            return;
        }
        if (active) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_REGISTERING);
            return;
        }
        if (config == null) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_PARAMS_JSON_NULL);
            return;
        }
        // The context travels inside the JSON as an object, so it is read with opt and
        // type-checked rather than read as a string.
        Object appContext = config.opt(BaseGeekSdk.INIT_PARAM_CONTEXT);
        if (!(appContext instanceof Context)) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_CONTEXT_NULL);
            return;
        }
        String uuid = config.optString(BaseGeekSdk.INIT_PARAM_UUID);
        if (TextUtils.isEmpty(uuid)) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_UID_NULL);
            return;
        }
        String token = config.optString(BaseGeekSdk.INIT_PARAM_TOKEN);
        if (TextUtils.isEmpty(token)) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_TOKEN_NOT_FOUND);
            return;
        }
        String accessKey = config.optString(BaseGeekSdk.INIT_PARAM_ACCESS_KEY);
        if (TextUtils.isEmpty(accessKey)) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_ACCESS_KEY_IS_NULL);
            return;
        }
        String sceneUrl = config.optString(BaseGeekSdk.INIT_PARAM_SCENE_URL);
        final String registerUrl = config.optString(BaseGeekSdk.INIT_PARAM_REGISTER_URL);
        String logUrl = config.optString(BaseGeekSdk.INIT_PARAM_LOG_URL);
        if (TextUtils.isEmpty(sceneUrl) || TextUtils.isEmpty(registerUrl) || TextUtils.isEmpty(logUrl)) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_URL_IS_NULL);
            return;
        }
        // An app that asks for the relay (interfaceTransitResult) must hand one in; requests go
        // through it only when a relay flag is open.
        JSONObject transit = config.optJSONObject(BaseGeekSdk.INIT_PARAM_INTERFACE_TRANSIT_RESULT);
        // The relay client is required only when all three hold: no client was passed, the config
        // carries a transit object, and at least one relay flag equals "open".
        if (cloudClient == null && transit != null && ("open".equals(Constants.encryptFlagA) || "open".equals(Constants.encryptFlagB) || "open".equals(Constants.encryptFlagC))) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_GEEK_CLOUD_CLIENT_IS_NULL);
            return;
        }
        // sceneFunction is not set by this method. When it is already set and reports STOP, init
        // is refused.
        if (sceneFunction != null && sceneFunction.sceneFunctionStatus() == BaseGeekSdk.GEEK_SCENE_FUNCTION_STOP) {
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_GEEK_SCENE_FUNCTION_STOP);
            return;
        }
        // From here on active is true. Every later path must end in finishInit or reset active, or
        // each following initialize call will report REGISTERING.
        active = true;
        // Keeps the application context in this long-lived singleton rather than the possibly
        // short-lived context handed in. Falls back to that context when getApplicationContext
        // returns null.
        Context app = ((Context) appContext).getApplicationContext();
        this.context = app != null ? app : (Context) appContext;
        this.cloudClient = cloudClient;
        this.params = transit;
        this.accessKey = accessKey;
        this.currentCityId = uuid;
        this.token = token;
        this.androidId = config.optString(BaseGeekSdk.INIT_PARAM_ANDROID_ID);
        this.appSecret = config.optString(BaseGeekSdk.INIT_PARAM_OPEN_ID);
        this.scanWifiCount = config.optInt(BaseGeekSdk.INIT_PARAM_SCAN_WIFI_COUNT, scanWifiCount);
        // BaseRequest's path switch: scene queries under the scene service, uuid clearing under
        // the register service.
        Config.SERVER_URL = sceneUrl;
        Config.HOST_URL = sceneUrl;
        Config.BACKUP_URL = registerUrl;
        Config.LOG_URL = logUrl;
        // Optional: empty when the config has none, unlike the three URLs checked above.
        Config.CACHE_URL = config.optString(BaseGeekSdk.INIT_PARAM_CACHE_URL);
        final String cityName = config.optString(BaseGeekSdk.INIT_PARAM_CITY_NAME);

        Handler handler;
        // Init needs both handler 0, which receives the work, and handler 1. If either is missing
        // or HandlerManager throws, init fails with HANDLER_INIT_EXCEPTION after active is
        // cleared, so a later call can retry.
        try {
            HandlerManager handlerManager = HandlerManager.getInstance();
            handler = handlerManager.getHandler(0);
            if (handlerManager.getHandler(1) == null) {
                handler = null;
            }
        } catch (Throwable t) {
            handler = null;
        }
        if (handler == null) {
            active = false;
            notifyCallback(true, 101, BaseGeekCallback.INIT_RESULT_HANDLER_INIT_EXCEPTION);
            return;
        }
        // The rest of setup runs on handler 0, so initialize returns before the result is known.
        // The app learns the outcome from the asynchronous event 101 sent by finishInit.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CrashHandler.getInstance();
                    DatabaseHelper.getInstance();
                    EventReporter reporter = EventReporter.InstanceHolder.instance;
                    reporter.context = context;
                    reporter.isInitialized();
                    needRefresh = true;
                    UploadManager.getInstance().checkRefresh();
                    if (!TextUtils.isEmpty(cityName)) {
                        // A city name from the config is stored with its normalized code. saveData
                        // ignores an empty code and a code equal to the saved one.
                        saveData(cityName, LocationTracker.getInstance().normalizeCityName(cityName));
                    }
                    // A key already held skips the network round trip. Otherwise negotiateKey ends
                    // init when its reply or failure arrives.
                    if (CryptoUtils.hasKey()) {
                        finishInit(BaseGeekCallback.INIT_RESULT_SUCCESS);
                    } else {
                        negotiateKey(registerUrl + "/negotiate/");
                    }
                } catch (Throwable t) {
                    // Any failure in the setup above reports INIT_RESULT_FAILED, which also clears
                    // active.
                    CrashHandler.getInstance().reportException(t);
                    finishInit(BaseGeekCallback.INIT_RESULT_FAILED);
                }
            }
        });
    }

    /**
     * Sends "time_nonce_key" RSA-encrypted; the reply is encrypted with the key sent, and on
     * success that key becomes the protocol key and is kept in preferences.
     */
    private void negotiateKey(String url) {
        // The nonce must come back as the second field of reqData; that check ties the reply to
        // this request.
        final String nonce = randomText(8, "0123456789");
        // 16 characters from a 62-letter alphabet. The bytes of the key the server echoes back
        // become the protocol key.
        final String key = randomText(16, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
        // Message layout is <millis>_<8 digits>_<16 letters or digits>. None of the parts can
        // contain an underscore, so splitting on "_" recovers all three.
        ClientManager.sendEncrypted(url, System.currentTimeMillis() + "_" + nonce + "_" + key, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply without a code counts as success.
                    int code = json.optInt("code", 0);
                    if (code != 0) {
                        // Server codes from QUERY_AES_KEY_RESULT_RSA_DEC_FAIL to
                        // QUERY_AES_KEY_RESULT_DATA_RANDOM_KEY_ERR, inclusive, reach the app
                        // unchanged. Any other non-zero code becomes QUERY_AES_KEY_RESULT_FAILED.
                        finishInit(code >= BaseGeekCallback.QUERY_AES_KEY_RESULT_RSA_DEC_FAIL && code <= BaseGeekCallback.QUERY_AES_KEY_RESULT_DATA_RANDOM_KEY_ERR
                                ? code : BaseGeekCallback.QUERY_AES_KEY_RESULT_FAILED);
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        finishInit(BaseGeekCallback.QUERY_AES_KEY_RESULT_DATA_FORMAT_ERR);
                        return;
                    }
                    // reqData echoes what was sent, and split gives [time, nonce, key]. Fewer than
                    // three parts, or a different nonce, means the reply does not belong to this
                    // request.
                    String[] sent = json.optString("reqData").split("_");
                    if (sent.length < 3 || !nonce.equals(sent[1])) {
                        finishInit(BaseGeekCallback.QUERY_AES_KEY_RESULT_DATA_RANDOM_KEY_ERR);
                        return;
                    }
                    // The key taken is the one the server echoed, sent[2], not the local key
                    // variable.
                    if (TextUtils.isEmpty(sent[2])) {
                        finishInit(BaseGeekCallback.QUERY_AES_KEY_RESULT_NO_AES_KEY);
                        return;
                    }
                    // serverTime must be a JSON number. A numeric string is rejected here even
                    // though optLong could parse it.
                    if (!(data.opt("serverTime") instanceof Number)) {
                        finishInit(BaseGeekCallback.QUERY_AES_KEY_RESULT_DATA_TIME_FORMAT_ERR);
                        return;
                    }
                    long serverTime = data.optLong("serverTime");
                    if (serverTime <= 0) {
                        finishInit(BaseGeekCallback.QUERY_AES_KEY_RESULT_DATA_TIME_ERR);
                        return;
                    }
                    // getBytes uses the platform default charset. The key holds only ASCII letters
                    // and digits, so each character becomes one byte.
                    byte[] keyBytes = sent[2].getBytes();
                    CryptoUtils.setKey(keyBytes);
                    // The key is written to preferences scrambled and Base64-encoded without line
                    // breaks.
                    Prefs.putString(context, "", StringDecoder.encodeBase64(StringDecoder.scramble(keyBytes), Base64.NO_WRAP));
                    // Offset from the boot clock to server time, so server time now is
                    // elapsedRealtime() + calibrationOffset. Example: serverTime 5,000,000 at
                    // elapsedRealtime 1,000,000 gives 4,000,000. Any non-zero offset makes
                    // getCalibrationTimeSwitch return 1.
                    calibrationOffset = serverTime - SystemClock.elapsedRealtime();
                    PrefStore.putLong(context, "serverTime", serverTime);
                    EventReporter.InstanceHolder.instance.serverTime = serverTime;
                    finishInit(BaseGeekCallback.INIT_RESULT_SUCCESS);
                } catch (Throwable t) {
                    // Any parse or storage error after a success reply is reported as
                    // DATA_FORMAT_ERR.
                    finishInit(BaseGeekCallback.QUERY_AES_KEY_RESULT_DATA_FORMAT_ERR);
                }
            }

            @Override
            public void onFailure(Throwable throwable, int code) {
                // 200 means the reply came but could not be decrypted with the key sent.
                finishInit(code == 200 ? BaseGeekCallback.QUERY_AES_KEY_RESULT_RSA_DEC_FAIL : BaseGeekCallback.QUERY_AES_KEY_RESULT_FAILED);
            }
        });
    }

    private static String randomText(int length, String chars) {
        // A new SecureRandom per call. Each character is drawn uniformly from chars.
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * Only INIT_RESULT_SUCCESS sets readstar and finished. Every code clears active, so a failed
     * init can be retried. The code reaches the app asynchronously as event 101.
     */
    private void finishInit(int code) {
        boolean success = code == BaseGeekCallback.INIT_RESULT_SUCCESS;
        readstar = success;
        finished = success;
        active = false;
        if (success) {
            EventReporter.InstanceHolder.instance.reportEvent(5004);
            // On success the task listeners are replaced by a new list holding only
            // AdaptiveWifiManager.
            TaskManager.getInstance().listeners = new CopyOnWriteArrayList<Task>(new Task[]{AdaptiveWifiManager.getInstance()});
        }
        SdkLog.logMessage("init result : " + code);
        notifyCallback(false, 101, code);
    }

    /**
     * compare_st stays set for the whole teardown, so an initialize call meanwhile reports
     * RELEASING.
     */
    public static void releaseResources() {
        GeekManager manager = getInstance();
        manager.compare_st = true;
        try {
            // Services stop first, while the context and receiver registration are still valid.
            // The scene and scanner teardown, which removes callbacks from handler 0, runs before
            // HandlerManager.destroy.
            manager.stopServices();
            WifiScanner.getInstance().stop();
            SceneManager.getInstance().release();
            SceneManager.getInstance().clearStates();
            SceneManager.getInstance().clearMemory();
            TaskManager.release();
            CellManager.release();
            ScheduledBackup.release();
            FenceManager.release();
            ApCacheManager.release();
            AdaptiveWifiManager.release();
            LocationReporter.reset();
            BackupState.reset();
            UploadManager.release();
            com.lorleza.geek.sdk.location.LocationTracker.release();
            ApiUrls.resetInstance();
            ScreenCounter.reset();
            ThreadPoolManager.shutdown();
            ClientManager.shutdown();
            HandlerManager.destroy();
            DatabaseHelper.closeInstance();
            CrashHandler.destroy();
        } catch (Throwable t) {
            // A failing step skips the rest of the teardown, but the flags below are still reset
            // and success is still reported.
            t.printStackTrace();
        }
        manager.readstar = false;
        manager.finished = false;
        manager.active = false;
        manager.compare_down = false;
        manager.needRefresh = false;
        manager.compare_st = false;
        // Delivered on the calling thread rather than through handler 7, since HandlerManager was
        // destroyed above.
        manager.notifyCallback(true, 116, BaseGeekCallback.RELEASE_RESULT_SUCCESS);
    }

    /**
     * With sync true the app's callback runs on the current thread; with false it is posted to
     * handler 7. The payload is {code: code}.
     */
    public void notifyCallback(boolean sync, int type, int code) {
        try {
            JSONObject json = new JSONObject();
            json.put(Constants.code, code);
            if (sync) {
                onEventSync(type, json);
            } else {
                onEvent(type, json);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Always asynchronous. The payload carries key alongside code.
     */
    public void notifyCallback(int type, int code, String key) {
        try {
            JSONObject json = new JSONObject();
            json.put(Constants.code, code);
            json.put("key", key);
            onEvent(type, json);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onEvent(final int type, final JSONObject json) {
        // When handler 7 does not exist the event is delivered directly, so it is not lost before
        // the handlers are created or after they are destroyed.
        Handler handler = HandlerManager.getInstance().getHandler(7);
        if (handler == null) {
            onEventSync(type, json);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onEventSync(type, json);
            }
        });
    }

    public void onEventSync(int type, JSONObject json) {
        // Read once, so the null check and the call use the same callback even if initialize
        // replaces it meanwhile.
        BaseGeekCallback target = callback;
        if (target == null) {
            return;
        }
        try {
            target.onCallback(type, json);
        } catch (Throwable t) {
            // An exception thrown by the app's callback is reported, not propagated into the SDK's
            // threads.
            CrashHandler.getInstance().reportException(t);
        }
    }

    /** Tells the app which device facility the SDK just used (event 120). */
    public static void reportScanEvent(EventType eventType) {
        getInstance().onEvent(120, eventType.toJson());
    }

    public void reportStatus() {
        EventReporter.InstanceHolder.instance.reportEvent(5008);
    }

    /** Keeps the city; a first city records event 5005, a changed one 5009. */
    public void saveData(String cityName, String cityCode) {
        if (TextUtils.isEmpty(cityCode)) {
            return;
        }
        // Compared with the saved city code. An equal code changes nothing. A non-numeric code
        // makes parseInt throw; on the init path that throw becomes INIT_RESULT_FAILED.
        int saved = DeviceInfo.currentCode();
        if (Integer.parseInt(cityCode) == saved) {
            return;
        }
        Prefs.putInt(context, "sd34405156835", Integer.parseInt(cityCode));
        Prefs.putString(context, "cityName", cityName);
        // Example: saved 0 with cityCode "110000" stores it and reports 5005. A later "310000"
        // reports 5009.
        EventReporter.InstanceHolder.instance.reportEvent(saved == 0 ? 5005 : 5009);
        // The cache config for the newly saved city is requested next.
        CacheUtils.requestCacheConfig(Integer.parseInt(cityCode));
    }

    /** True when the cache of that city has been downloaded. */
    public static boolean hasCachedFile(String cityCode) {
        // Only non-empty digit strings are looked up. A stored value counts as downloaded unless
        // it is empty or "0", which is also the default when nothing is stored.
        if (TextUtils.isEmpty(cityCode) || !TextUtils.isDigitsOnly(cityCode)) {
            return false;
        }
        String stored = Prefs.getString(getInstance().context, ApCacheManager.buildKey(Integer.parseInt(cityCode)), "0");
        return !TextUtils.isEmpty(stored) && !"0".equals(stored);
    }

    public void tryRefresh() {
        LocationReporter reporter = LocationReporter.getInstance();
        // poiQuerying lets only one nearby query run at a time. A second call meanwhile gets
        // QUERY_NEARBY_POI_REQUESTING as event 113 and posts nothing.
        if (reporter.poiQuerying) {
            notifyCallback(false, 113, BaseGeekCallback.QUERY_NEARBY_POI_REQUESTING);
            return;
        }
        reporter.poiQuerying = true;
        HandlerManager.getInstance().getHandler(0).post(new LocationPayloadTask(reporter));
    }

    public void showMessage(String log) {
        SdkLog.logMessage(log);
    }

    public void submitRequest(String uuid) {
        LocationReporter reporter = LocationReporter.getInstance();
        // As in tryRefresh, uuidClearing stops a second clear task while one is pending. A
        // repeated call returns silently.
        if (reporter.uuidClearing) {
            return;
        }
        reporter.uuidClearing = true;
        HandlerManager.getInstance().getHandler(0).post(new ClearUuidTask(reporter, uuid));
    }

    public void setEnabled(boolean enabled) {
        SdkLog.setEnabled(enabled);
    }

    public void start() {
        // Before a successful init nothing happens and no callback is sent.
        if (!readstar) {
            return;
        }
        HandlerManager.getInstance().getHandler(0).post(new StartServicesTask(this));
    }

    public void startServices() {
        // Checked again because the posted task can run after a release has cleared readstar.
        if (!readstar) {
            return;
        }
        CellManager.getInstance().startListening();
        BluetoothScanner.getInstance().enabled = true;
        BluetoothScanner.getInstance().start(context);
        SensorMonitor monitor = SensorMonitor.InstanceHolder.getInstance();
        monitor.context = context;
        monitor.registered = true;
        SensorCounter.getInstance().dataSource = monitor;
        ScheduledBackup.getInstance().schedule();
        ScreenCounter.getInstance().recordBoot();
        synchronized (screenReceiver) {
            // Registers the screen receiver once; the flag keeps a second start from registering
            // it twice.
            if (!screenReceiverRegistered && context != null) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                context.registerReceiver(screenReceiver, filter);
                screenReceiverRegistered = true;
            }
        }
        SceneManager.getInstance().startRecognition();
    }

    /**
     * Unlike start, not gated by readstar. releaseResources calls it first.
     */
    public void stopServices() {
        SceneManager.getInstance().stopRecognition();
        CellManager.getInstance().stopListening();
        BluetoothScanner.getInstance().stop();
        ScheduledBackup.getInstance().cancel();
        SensorCounter.getInstance().stopAll();
        synchronized (screenReceiver) {
            if (screenReceiverRegistered) {
                context.unregisterReceiver(screenReceiver);
                screenReceiverRegistered = false;
            }
        }
    }

    public void startSimulation(int testSeconds, long roundMillis) {
        SceneManager.getInstance().startSimulation(testSeconds, roundMillis);
    }

    public void stopSimulation() {
        SceneManager.getInstance().stopSimulation();
    }

    /** A new fix brings the next scene scan forward; a reset drops the scene's location state. */
    public void resetSync(String coordinate) {
        if (coordinate == null) {
            SceneManager.getInstance().reset();
        } else {
            SceneManager.getInstance().requestLocation();
        }
    }

    /** The location request of queryScene has ended. */
    public void resetUploadTask() {
        compare_down = false;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return androidId;
    }

    public boolean isAiRecoEnabled() {
        // Recognition is allowed unless the scene function reports STOP. No scene function means
        // allowed.
        return sceneFunction == null || sceneFunction.sceneFunctionStatus() != BaseGeekSdk.GEEK_SCENE_FUNCTION_STOP;
    }

    public static int getCalibrationTimeSwitch() {
        // 1 once a calibration offset is known, else 0. An offset of exactly zero also reads as
        // unknown.
        return getInstance().calibrationOffset != 0L ? 1 : 0;
    }
}
