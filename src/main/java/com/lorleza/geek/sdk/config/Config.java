/*
 * Holds the SDK's tunables as public static fields with their defaults: server URLs, fence
 * distances, timers, signal thresholds and matching ratios. None is final, so any code can replace
 * a value at run time and every reader sees the change; the URLs stay empty until something
 * assigns them.
 */
package com.lorleza.geek.sdk.config;

public class Config {

    public static String SERVER_URL = "";
    public static String HOST_URL = "";
    public static String BACKUP_URL = "";
    public static String LOG_URL = "";
    public static String CACHE_URL = "";
    public static String uploadLocationUrl = "";
    public static String uploadCoordinatesUrl = "";
    /**
     * Begins with a slash, so it is a path rather than a full address.
     */
    public static String wifiSyncPath = "/fingerprint";

    public static int ACCESS_POLICY = 0;
    public static int enabledFlag = 1;

    public static int BASE_COUNT = 10;
    public static float DEFAULT_ACCURACY = 0f;
    public static float distanceOffset = 0f;
    /**
     * Like FENCE_BUFFERS, nationalBufferJson and the *Config strings below, this is JSON array
     * text, not numbers, and must be parsed before use.
     */
    public static String CACHE_TIMEOUT_JSON = "[0,120000]";
    public static String FENCE_BUFFERS = "[]";
    public static String nationalBufferJson = "[]";
    public static int defaultEnterBuffer = 50;
    public static int defaultLeaveBuffer = 100;
    public static long exitDistance = 100L;
    public static int maxFenceCount = 20;

    /**
     * Durations are in milliseconds: 7*24*60*60*1000 = 604,800,000 here and 5*60*1000 = 300,000
     * for LOCATION_INTERVAL; the L suffix makes the product a long.
     */
    public static long HISTORY_RETENTION = 7L * 24 * 60 * 60 * 1000;
    public static long LOCATION_INTERVAL = 5L * 60 * 1000;
    public static long RETRY_INTERVAL = 30 * 1000L;
    public static int RETRY_MULTIPLIER = 2;
    public static long RETRY_DELAY = 2000L;
    public static int MAX_REPEAT_COUNT = 3;
    public static long SENSOR_TIMEOUT = 60 * 1000L;
    public static long checkInterval = 60 * 1000L;
    public static long leaveShopDelay = 3 * 60 * 1000L;
    public static long cellRefreshDelay = 5000L;

    /**
     * 10*1024 = 10,240; uploadInterval below is 24*60*60*1000 = 86,400,000 ms, one day.
     */
    public static int LOG_BUFFER_LIMIT = 10 * 1024;
    public static long uploadInterval = 24 * 60 * 60 * 1000L;
    public static int uploadWithoutWifi = 0;
    public static int uploadedPackFlag = 0;
    public static int forceUpload = 0;
    public static int fileKeepDays = 7;

    /**
     * Negative signal levels; as with Android RSSI in dBm, a value nearer zero is a stronger
     * signal, so -55 asks more than -70.
     */
    public static int MIN_CHANNEL = -90;
    public static int minCellDbm = -110;
    public static int wifiMinLevelEnterShop = -70;
    public static int wifiForegroundMinLevelEnterShop = -75;
    public static int wifiLevelAlwaysStrongEnterShop = -55;
    public static int wifiLevelSceneSwitch = -65;
    public static int wifiLevelLeaveShop = -85;
    public static int wifiForegroundLevelLeaveShop = -90;

    /**
     * Ratios written as fractions, 0.8 meaning 80 percent, while penaltyPercent is a whole
     * percent.
     */
    public static double similarityThreshold = 0.8;
    public static int penaltyPercent = 20;
    public static double motionCheckThreshold = 0.8;
    public static int motionCheckLimit = 20;
    public static double scanCompareThreshold = 0.8;
    public static int scanCompareCount = 20;

    public static long bleScanDuration = 5000L;
    public static long bleScanInterval = 30 * 1000L;
    public static int bleMaxScanRounds = 3;

    public static String apCacheTemperatureConfig = "[0,0,0,0,0]";
    public static String assistCellConfig = "[60000,10]";
    public static String testCellSignalConfig = "[0,1800000]";
    public static int assistSwitch = 0;
    public static int assistCellSwitch = 0;
    public static int dualSimMode = 0;
    public static int networkMode = 0;
    public static int reportScanTime = 1;
    public static int scanAgeMode = 1;
    public static boolean defaultEnabled = false;

    public static int maxCellRecordCount = 50;
    public static int maxScreenEventsPerDay = 100;
    public static long uploadLocationInterval = 1000L;
    public static int uploadWifiSwitch = 1;
    public static int uploadWifiMaxCount = 30;
    public static int uploadWifiMinChannel = -90;
}
