/*
 * Manages cached per-city access-point data: the city it belongs to, a stored version value and a
 * pending download, all kept in Prefs. On construction, loadState restores the last saved item and
 * version, and loadTemperatures reads thresholds from Config. startDelayDownload saves the first
 * item of a new list only once temperature has reached the delayed-download threshold.
 * onRecordUpdated later parses the downloaded data, and on success applyCacheResult saves the
 * pendingTask's values. checkAndAdjust and getStoredValue look up per-BSSID records, first in
 * WifiIdentityStore and then in the database.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.database.RecordCallback;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.model.WifiIdentity;
import com.lorleza.geek.sdk.payload.ApCacheParser;
import com.lorleza.geek.sdk.payload.CacheUtils;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApCacheManager implements RecordCallback {
    private static volatile ApCacheManager instance;
    /**
     * Mirrors the integer pref that onRecordUpdated sets to the city code on a full sync and that
     * applyCacheResult sets to meta.progress; 0 when nothing was ever saved.
     */
    private int cachedVersion;

    /**
     * Only element 0 is ever read; loadState restores it from the saved JSON, or
     * startDelayDownload replaces it.
     */
    public List<ResourceItem> apCacheList;
    /**
     * Wall-clock millis when the last delayed download was started; also saved in the start JSON.
     */
    public long delayStartTime;
    /**
     * Index 3 of the temperature config; startDelayDownload refuses while temperature is below it.
     * It stays 0 if the config is missing or short, so any temperature of 0 or more passes.
     */
    private int delayedDownloadTemperature;
    /**
     * Cleared in the finally block of onRecordUpdated and by release, whatever the outcome.
     */
    volatile boolean downloading = false;
    /**
     * Must be set before onRecordUpdated runs: it becomes the parsed result's meta, and without it
     * applyCacheResult saves nothing. It is cleared after each callback.
     */
    public ResourceItem pendingTask;
    /**
     * Text of the last saved retryCount for a city, read back under buildKey; "0" when none is
     * stored.
     */
    String storedValue;
    public int temperature;
    /**
     * Index 4 of the temperature config; this class only loads and logs it.
     */
    int wifiCallbackTemperature;

    private ApCacheManager() {
        loadState();
        loadTemperatures();
    }


    public final void loadState() {
        // The key uses DeviceInfo.currentCode(), so the value restored belongs to the device's
        // city at construction time.
        this.storedValue = Prefs.getString(GeekManager.getInstance().context, buildKey(DeviceInfo.currentCode()), "0");

        cachedVersion = Prefs.getInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", 0);

        // Holds the JSON that startDelayDownload writes for the first list item, so restoring it
        // here brings apCacheList back after a restart.
        String temporaryApCacheData = Prefs.getString(GeekManager.getInstance().context, "sd5136444746493249560472323439363325132", "");

        SdkLog.logMessage("temporaryApCacheData : " + temporaryApCacheData);
        // An empty string leaves apCacheList null; otherwise parseSingleCacheItem rebuilds it from
        // the saved JSON.
        if (!TextUtils.isEmpty(temporaryApCacheData)) {
            this.apCacheList = CacheUtils.parseSingleCacheItem(temporaryApCacheData);
        } else {
            this.apCacheList = null;
        }

    }

    public final void loadTemperatures() {
        try {

            // Expects a JSON array of at least five numbers; for example, [10,20,30,40,50] gives a
            // delayed threshold of 40 and a wifi-callback threshold of 50. Shorter arrays are
            // ignored and parse errors are swallowed, so earlier values stay.
            if (!TextUtils.isEmpty(Config.apCacheTemperatureConfig)) {
                JSONArray temperatures = new JSONArray(Config.apCacheTemperatureConfig);

                if (temperatures.length() >= 5) {
                    this.delayedDownloadTemperature = temperatures.optInt(3);
                    this.wifiCallbackTemperature = temperatures.optInt(4);
                    SdkLog.logMessage("delayedDownloadApCacheTemperature : " + this.delayedDownloadTemperature + " , wifiCallbackDownloadApCacheTemperature : " + this.wifiCallbackTemperature);
                }
            }
        } catch (Exception e) {
        }
    }

    public static ApCacheManager getInstance() {
        if (instance == null) {
            synchronized (ApCacheManager.class) {
                if (instance == null) {
                    instance = new ApCacheManager();
                }
            }
        }
        return instance;
    }


    /**
     * Compares the first cached item's progress with the parsed cityCode. A code of "0" never
     * matches, and an empty list or a null or non-numeric code gives false, the code cases through
     * the catch. For example, "1234" against progress 1234 gives true.
     */
    public final boolean isCityMatch(String cityCode) {
        boolean match;
        try {
            if (this.apCacheList == null || this.apCacheList.size() <= 0) {
                match = false;
            } else {
                ResourceItem cacheItem = this.apCacheList.get(0);
                if (cacheItem == null) {
                    match = false;
                } else {
                    int cachedCity = cacheItem.progress;// 城市码
                    int city = Integer.valueOf(cityCode).intValue();
                    if (city == 0 || city != cachedCity) {
                        match = false;
                    } else {
                        match = true;
                    }
                }
            }
        } catch (Exception e) {
            match = false;
        }
        return match;
    }

    /**
     * Returns false without changing state when temperature is below delayedDownloadTemperature,
     * e.g. 30 against 40. At 40 or more it adopts list, saves its first item and a start record,
     * and returns true. A null or empty list fails at get(0) after apCacheList has already been
     * replaced, so the result is false.
     */
    public final boolean startDelayDownload(List<ResourceItem> list) {
        boolean started = true;
        try {
            if (this.temperature < this.delayedDownloadTemperature) {
                started = false;
            } else {
                this.apCacheList = list;
                List<ResourceItem> cacheList = this.apCacheList;

                try {
                    // Writes the same JSON that loadState parses back, with two constant fields
                    // added beside the item's own. Failures here are swallowed, so the start
                    // record is still attempted.
                    if (cacheList != null && cacheList.size() > 0) {
                        ResourceItem item = cacheList.get(0);
                        int city = item.progress;// 城市码
                        int province = item.priority;// 省行政码
                        String channel = item.savePath;
                        String filename = item.name;
                        String key = item.md5;
                        String md5File = item.checksum;
                        String md5Content = item.tag;
                        int oldVersion = item.maxRetries;
                        int storage = item.versionCode;
                        long time = item.sizeBytes;
                        String url = item.url;
                        int version = item.retryCount;
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("city", city);
                        itemJson.put("province", province);
                        itemJson.put("channel", channel);
                        itemJson.put("filename", filename);
                        itemJson.put("key", key);
                        itemJson.put("md5File", md5File);
                        itemJson.put("md5Content", md5Content);
                        itemJson.put("oldVersion", oldVersion);
                        itemJson.put("storage", storage);
                        itemJson.put("time", time);
                        itemJson.put("url", url);
                        itemJson.put("version", version);
                        itemJson.put("cacheStructType", 1);
                        itemJson.put("cacheType", "ap full");
                        String value = itemJson.toString().trim();
                        Prefs.putString(GeekManager.getInstance().context, "sd5136444746493249560472323439363325132", value);
                        SdkLog.logMessage("saveTemporaryApCacheData : " + value);
                    }
                } catch (Exception e) {
                }

                SdkLog.logMessage("delay to delayDownloadApCache"); // 触发延迟
                // Saved under a separate key together with the city and the starting temperature.
                this.delayStartTime = System.currentTimeMillis();

                int cityId = this.apCacheList.get(0).progress;// 城市码

                // 使用 java json
                JSONObject startJson = new JSONObject();
                startJson.put("city", cityId);
                startJson.put("startTemperature", this.temperature);
                startJson.put("startDelayDownloadApCacheTime", this.delayStartTime);
                String valu = startJson.toString().trim();
                Prefs.putString(GeekManager.getInstance().context, "sd35364332560472323439363325132", valu);
            }
        } catch (Exception e) {
            started = false;
        }
        return started;
    }


    /**
     * Callback for a finished download. fullSync chooses the parser and, before parsing, stores
     * cityCode as the cached version. On a parsed success it drops the city's backup records,
     * blanks its zone backup file, saves the result and resets the identity store's expiry. A
     * failed download or failed parse goes to reportFailure, and a null parse result does nothing.
     * The finally block clears downloading and pendingTask in every case.
     */
    @Override
    public final void onRecordUpdated(boolean success, String data, boolean fullSync, int cityCode, int action) {
        try {
            if (success) {
                ApCacheParser.ApUploadResult parseAssistCache;
                if (fullSync) {
                    // 存储城市码
                    Prefs.putInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", cityCode);
                    parseAssistCache = ApCacheParser.parseRatioApCache(data, cityCode);
                } else {
                    parseAssistCache = ApCacheParser.uploadAssistCache(data, cityCode);
                }
                if (parseAssistCache != null) {
                    if (parseAssistCache.success) {


                        // Must happen within this call, since the finally block clears
                        // pendingTask; applyCacheResult reads it as meta.
                        parseAssistCache.meta = this.pendingTask;

                        SdkLog.logResource(R.string.geek_sdk_log_676);

                        // The city's old backup entries and zone backup file are cleared before
                        // the new result is saved.
                        DatabaseUtil.purgeApBackupType(cityCode);

                        // 获取路径
                        String pathNameUrl = BackupFiles.zoneBackupPath(cityCode);
                        BackupFiles.write(pathNameUrl, "");

                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_291, new Object[]{pathNameUrl});
                        SdkLog.logResource(R.string.geek_sdk_log_290);


                        if (parseAssistCache != null && parseAssistCache.success) {
                            this.applyCacheResult(parseAssistCache, fullSync);
                            AuxLog.logResource(R.string.geek_sdk_log_268);
                        } else {
                            AuxLog.logResource(R.string.geek_sdk_log_269);
                        }

                        WifiIdentityStore.InstanceHolder.getInstance().resetExpiry();
                    } else {
                        SdkLog.logResource(R.string.geek_sdk_log_289);
                        reportFailure(fullSync);
                    }
                }
            } else {
                SdkLog.logResource(R.string.geek_sdk_log_289);
                reportFailure(fullSync);
            }
        } catch (Exception e) {
            // Exceptions are reported and swallowed; the finally block still resets the download
            // state.
            CrashHandler.getInstance().reportException(e);
            return;
        } finally {
            this.downloading = false;
            this.pendingTask = null;
        }
    }

    /**
     * Reports only for full-sync downloads: event 102 with code 3013, and only when reportSwitch is
     * "open".
     */
    private static void reportFailure(boolean fullSync) {
        if (fullSync) {
            try {
                if ("open".equals(Constants.reportSwitch)) {
                    JSONObject event;
                    event = new JSONObject();
                    event.put(Constants.eventCodeKey, BaseGeekCallback.GET_SCENE_RESULT_FAIL_TO_DOWNLOAD_DATA_TYPE_TWO);

                    GeekManager.getInstance().onEvent(102, event);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Strips colons from bssid and looks up apCacheVersion_bssid, e.g. "7" with "aa:bb:cc" gives
     * "7_aabbcc", first in WifiIdentityStore and then in the database. Returns the entry's poi
     * only when scanned is true; empty input, a miss or an unscanned entry gives "".
     */
    public static String getStoredValue(String apCacheVersion, String bssid) {
        WifiIdentity identity = null;

        if (!TextUtils.isEmpty(apCacheVersion) && !TextUtils.isEmpty(bssid)) {
            bssid = bssid.replace(":", "");
            identity = WifiIdentityStore.InstanceHolder.getInstance().getEntry(apCacheVersion + "_" + bssid);
            if (identity == null) {
                identity = DatabaseUtil.findRecordByKeyAndName(apCacheVersion, bssid);
            }
        }
        return identity == null ? "" : identity.scanned ? identity.poi : "";
    }

    /**
     * 清理缓存
     */
    public static void clearCache(int cityCode) {
        // Blanks the full and diff tags for the city; the buildKey value is left alone, and
        // resetKey sets it separately.
        Prefs.putString(GeekManager.getInstance().context, buildFileKey(cityCode), "");
        Prefs.putString(GeekManager.getInstance().context, buildDiffKey(cityCode), "");
    }

    /**
     * Each key is a fixed prefix plus the decimal city code, so every city has its own entry.
     */
    public static String buildKey(int cityCode) {
        return "sd3247232343936213649504046453053-16_" + cityCode;
    }

    private static String buildFileKey(int cityCode) {
        return "sd3247332513224645513645511235-12_" + cityCode;
    }

    /**
     * applyCacheResult writes the tag here for diff results and under buildFileKey for full-sync
     * results.
     */
    public static String buildDiffKey(int cityCode) {
        return "sd3247332513224645513645511235-12_diff_" + cityCode;
    }

    /**
     * An empty or null param returns null rather than an empty list.
     */
    public static List<WifiIdentity> queryStoredAps(String param) {
        if (TextUtils.isEmpty(param)) return null;
        return DatabaseUtil.queryRecordsByName(param);
    }


    /**
     * Rescales wifiAp.channel in place by dividing it by the record's label and flooring: -65 with
     * label "1.2" gives floor(-54.17) = -55. Lookups go to the store's missing-entry cache, then
     * the store, then the database. A database miss is remembered in missingEntries so later calls
     * return false at once. A database hit counts only when scanned, and is then cached in
     * knownEntries. Returns true only when the channel was rescaled.
     */
    public static boolean checkAndAdjust(String param, ScanSample wifiAp) {
        boolean scaled = false;
        String bssid = wifiAp.bssid;
        if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(bssid)) {
            WifiIdentityStore store = WifiIdentityStore.InstanceHolder.getInstance();
            bssid = bssid.replace(":", "");
            String cacheKey = param + "_" + bssid;

            // A placeholder here marks a key already known to be absent from the database.
            if (store.missingEntries.get(cacheKey) != null) {
                return false;
            }
            WifiIdentity identity = store.getEntry(cacheKey);
            if (identity == null) {
                identity = DatabaseUtil.findRecordByKeyAndName(param, bssid);
            } else {
                // A store hit that has a label is applied directly, without checking scanned.
                if (!TextUtils.isEmpty(identity.label)) {
                    // 缩放后 的 rssi
                    wifiAp.channel = (int) Math.floor(wifiAp.channel / Double.parseDouble(identity.label));
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_672, new Object[]{param, identity.label, param, Integer.valueOf(wifiAp.channel)});
                    return true;
                }
                // A store hit without a label falls through to the scanned check below.
                SdkLog.logResource(R.string.geek_sdk_log_673);
            }
            if (identity == null) {
                store.missingEntries.put(cacheKey, new WifiIdentity());
                return false; // 数据库中没有
            }
            if (identity.scanned) {
                // 缩放系数 ， 缩放 rssi
                wifiAp.channel = (int) Math.floor(wifiAp.channel / Double.parseDouble(identity.label));
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_674, new Object[]{identity.label, param, Integer.valueOf(wifiAp.channel)});
                store.knownEntries.put(cacheKey, identity);
                scaled = true;
            }
            return scaled;
        }
        return false;
    }

    /**
     * Re-reads the version pref, picking up writes made by onRecordUpdated or applyCacheResult.
     */
    public final int reloadCachedVersion() {
        this.cachedVersion = Prefs.getInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", 0);
        return this.cachedVersion;
    }

    public static int getCityCode() {
        return DeviceInfo.currentCode(); // 获取城市码
    }


    public final void refreshStorage(int cityCode) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_781, new Object[]{Constants.logTag});
        // Same key pattern and "0" default as loadState, but for the given city rather than the
        // current one.
        this.storedValue = Prefs.getString(GeekManager.getInstance().context, buildKey(cityCode), "0");


    }

    /**
     * 应用缓存结果
     */
    final void applyCacheResult(ApCacheParser.ApUploadResult result, boolean fullSync) {
        // Does nothing without meta. It saves progress as the version, retryCount as the stored
        // value, and the tag under the full or diff key chosen by fullSync; an empty tag is saved as "".
        if (result != null && result.meta != null) {
            // progress carries the city code (see startDelayDownload), so the version pref ends up
            // holding the item's city.
            this.cachedVersion = result.meta.progress;// city
            Prefs.putInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", this.cachedVersion);


            // retryCount is saved as the text value that loadState and refreshStorage read back.
            this.storedValue = String.valueOf(result.meta.retryCount);

            Prefs.putString(GeekManager.getInstance().context, buildKey(result.meta.progress), this.storedValue);
            String fileKeyObject;
            if (fullSync) {
                if (!TextUtils.isEmpty(result.meta.tag)) {
                    fileKeyObject = result.meta.tag;
                } else {
                    fileKeyObject = "";
                }
                Prefs.putString(GeekManager.getInstance().context, buildFileKey(result.meta.progress), fileKeyObject);
            } else {
                if (!TextUtils.isEmpty(result.meta.tag)) {
                    fileKeyObject = result.meta.tag;
                } else {
                    fileKeyObject = "";
                }

                Prefs.putString(GeekManager.getInstance().context, buildDiffKey(result.meta.progress), fileKeyObject);
            }


            // Called once, after all the preference writes for the result.
            BackupFiles.flush();
        }
    }

    /**
     * Puts back "0", the same default that loadState and refreshStorage return when nothing is
     * stored.
     */
    public static void resetKey(int cityCode) {
        Prefs.putString(GeekManager.getInstance().context, buildKey(cityCode), "0");
    }

    /**
     * The next getInstance constructs a new manager, reloading state and thresholds from
     * preferences.
     */
    public static synchronized void release() {
        synchronized (ApCacheManager.class) {
            if (instance != null) {
                instance.storedValue = null;
                instance.downloading = false;
                instance = null;
            }
        }
    }
}
