package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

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

/**
 * Tracks the AP cache for the current city: the stored version, a pending download, temperature
 * thresholds, and download results delivered through RecordCallback.
 */
public class ApCacheManager implements RecordCallback {
    private static volatile ApCacheManager cacheManager2;
    private int cachedVersion;

    public List<ResourceItem> apCacheList;
    public long delayStartTime;
    private int delayedDownloadTemperature;
    volatile boolean downloading = false;
    public ResourceItem pendingTask;
    String storedValue;
    public int temperature;
    int wifiCallbackTemperature;

    /**
     * The constructor reads preferences through GeekManager's context, so that context is used on
     * the first getInstance.
     */
    private ApCacheManager() {
        loadState();
        loadTemperatures();
    }


    /**
     * storedValue is kept per city code through buildKey. It defaults to "0" when nothing is
     * stored.
     */
    public final void loadState() {
        String rrr = Prefs.getString(GeekManager.getInstance().context, buildKey(DeviceInfo.currentCode()), "0");
        this.storedValue = rrr;

        cachedVersion = Prefs.getInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", 0);

        // Restores a pending cache entry saved by startDelayDownload. An empty string means there
        // is none and leaves apCacheList null.
        String temporaryApCacheData = Prefs.getString(GeekManager.getInstance().context, "sd5136444746493249560472323439363325132", "");

        SdkLog.logMessage("temporaryApCacheData : " + temporaryApCacheData);
        if (!TextUtils.isEmpty(temporaryApCacheData)) {
            List<ResourceItem> jsonToApCache = CacheUtils.parseSingleCacheItem(temporaryApCacheData);
            this.apCacheList = jsonToApCache;
        } else {
            this.apCacheList = null;
        }

    }

    /**
     * Needs at least five elements but uses only indexes 3 and 4. A shorter or bad config leaves
     * both at 0, so any temperature of 0 or more passes startDelayDownload.
     */
    public final void loadTemperatures() {
        try {

            if (!TextUtils.isEmpty(Config.apCacheTemperatureConfig)) {
                JSONArray jSONArray = new JSONArray(Config.apCacheTemperatureConfig);

                if (jSONArray.length() >= 5) {
                    this.delayedDownloadTemperature = jSONArray.optInt(3);
                    this.wifiCallbackTemperature = jSONArray.optInt(4);
                    SdkLog.logMessage("delayedDownloadApCacheTemperature : " + this.delayedDownloadTemperature + " , wifiCallbackDownloadApCacheTemperature : " + this.wifiCallbackTemperature);
                }
            }
        } catch (Exception e2) {
        }
    }

    public static ApCacheManager getInstance() {
        if (cacheManager2 == null) {
            synchronized (ApCacheManager.class) {
                if (cacheManager2 == null) {
                    cacheManager2 = new ApCacheManager();
                }
            }
        }
        return cacheManager2;
    }


    /**
     * True only when the first cache item's progress equals the parsed code and the code is
     * non-zero. A null or empty list, a null first item, or non-numeric text give false.
     */
    public final boolean isCityMatch(String str) {
        boolean z;
        try {
            if (this.apCacheList == null || this.apCacheList.size() <= 0) {
                z = false;
            } else {
                ResourceItem cacheItem = this.apCacheList.get(0);
                if (cacheItem == null) {
                    z = false;
                } else {
                    int i = cacheItem.progress;// 城市码
                    // Non-numeric or null text throws NumberFormatException, which is caught below
                    // and gives false.
                    int parseInt = Integer.valueOf(str).intValue();
                    if (parseInt == 0 || parseInt != i) {
                        z = false;
                    } else {
                        z = true;
                    }
                }
            }
        } catch (Exception e2) {
            z = false;
        }
        return z;
    }

    /**
     * Returns false with no change when temperature is below the delayed-download threshold.
     * Otherwise it stores the list, saves the first item and the start data, and returns true.
     */
    public final boolean startDelayDownload(List<ResourceItem> list) {
        boolean z = true;
        try {
            if (this.temperature < this.delayedDownloadTemperature) {
                z = false;
            } else {
                // The list is stored before any checks. A null or empty list then makes get(0)
                // below throw, and the method returns false with apCacheList already replaced.
                this.apCacheList = list;
                List<ResourceItem> rrrrr = this.apCacheList;

                try {
                    if (rrrrr != null && rrrrr.size() > 0) {
                        ResourceItem qqqq = rrrrr.get(0);
                        int city = qqqq.progress;// 城市码
                        int province = qqqq.priority;// 省行政码
                        String channel = qqqq.savePath;
                        String filename = qqqq.name;
                        String key = qqqq.md5;
                        String md5File = qqqq.checksum;
                        String md5Content = qqqq.tag;
                        int oldVersion = qqqq.maxRetries;
                        int storage = qqqq.versionCode;
                        long time = qqqq.sizeBytes;
                        String url = qqqq.url;
                        int version = qqqq.retryCount;
                        // Saved under the same key that loadState reads back as
                        // temporaryApCacheData.
                        JSONObject eeeee = new JSONObject();
                        eeeee.put("city", city);
                        eeeee.put("province", province);
                        eeeee.put("channel", channel);
                        eeeee.put("filename", filename);
                        eeeee.put("key", key);
                        eeeee.put("md5File", md5File);
                        eeeee.put("md5Content", md5Content);
                        eeeee.put("oldVersion", oldVersion);
                        eeeee.put("storage", storage);
                        eeeee.put("time", time);
                        eeeee.put("url", url);
                        eeeee.put("version", version);
                        eeeee.put("cacheStructType", 1);
                        eeeee.put("cacheType", "ap full");
                        String value = eeeee.toString().trim();
                        Prefs.putString(GeekManager.getInstance().context, "sd5136444746493249560472323439363325132", value);
                        SdkLog.logMessage("saveTemporaryApCacheData : " + value);
                    }
                } catch (Exception e2) {
                }

                // Reached even if saving the item above failed, because that exception is
                // swallowed.
                SdkLog.logMessage("delay to delayDownloadApCache"); // 触发延迟
                // The start time is saved together with the city and the starting temperature
                // under a separate key.
                this.delayStartTime = System.currentTimeMillis();

                int cityId = this.apCacheList.get(0).progress;// 城市码

                // 使用 java json
                JSONObject kkkkk2 = new JSONObject();
                kkkkk2.put("city", cityId);
                kkkkk2.put("startTemperature", this.temperature);
                kkkkk2.put("startDelayDownloadApCacheTime", this.delayStartTime);
                String valu = kkkkk2.toString().trim();
                Prefs.putString(GeekManager.getInstance().context, "sd35364332560472323439363325132", valu);
            }
        } catch (Exception e22) {
            z = false;
        }
        return z;
    }


    /**
     * downloading and pendingTask are reset in finally on every path, including exceptions and a
     * null parse result.
     */
    @Override
    public final void onRecordUpdated(boolean z, String str, boolean z2, int searchKey, int searchVal) {
        try {
            if (z) {
                ApCacheParser.ApUploadResult parseAssistCache;
                if (z2) {
                    // 存储城市码
                    Prefs.putInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", searchKey);
                    parseAssistCache = ApCacheParser.parseRatioApCache(str, searchKey);
                } else {
                    parseAssistCache = ApCacheParser.uploadAssistCache(str, searchKey);
                }
                // A null parse result logs nothing and reports nothing; only the finally block
                // runs.
                if (parseAssistCache != null) {
                    if (parseAssistCache.success) {


                        // applyCacheResult reads the version and tag from meta. If pendingTask is
                        // null, it changes nothing.
                        parseAssistCache.meta = this.pendingTask;

                        SdkLog.logResource(R.string.geek_sdk_log_676);

                        // The old backup is purged and the cache path file is emptied before the
                        // new result is applied.
                        DatabaseUtil.purgeTypeOneBackup(searchKey);

                        // 获取路径
                        String pathNameUrl = BackupFiles.zoneBackupPath(searchKey);
                        BackupFiles.write(pathNameUrl, "");

                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_291, new Object[]{pathNameUrl});
                        SdkLog.logResource(R.string.geek_sdk_log_290);


                        ApCacheParser.ApUploadResult cccdddddwrrw = parseAssistCache;

                        ApCacheManager qqqqqqqerwer = this;

                        if (cccdddddwrrw != null && cccdddddwrrw.success) {
                            qqqqqqqerwer.applyCacheResult(cccdddddwrrw, z2);
                            AuxLog.logResource(R.string.geek_sdk_log_268);
                        } else {
                            AuxLog.logResource(R.string.geek_sdk_log_269);
                        }

                        ((WifiIdentityStore.InstanceHolder) null).getInstance().resetExpiry();
                    } else {
                        SdkLog.logResource(R.string.geek_sdk_log_289);
                        reportFailure(z2);
                    }
                }
            } else {
                SdkLog.logResource(R.string.geek_sdk_log_289);
                reportFailure(z2);
            }
        } catch (Exception e2) {
            CrashHandler.getInstance().reportException(e2);
            return;
        } finally {
            this.downloading = false;
            this.pendingTask = null;
        }
    }

    /**
     * Reports only for z2 downloads: event 102 with code 3013, and only when reportSwitch is
     * "open".
     */
    private static void reportFailure(boolean z) {
        if (z) {
            try {
                if ("open".equals(Constants.reportSwitch)) {
                    JSONObject jSONObject;
                    jSONObject = new JSONObject();
                    jSONObject.put(Constants.eventCodeKey, 3013);

                    GeekManager.getInstance().onEvent(102, jSONObject);
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Returns the poi only for an entry marked scanned, and "" otherwise. The memory store is
     * checked before the database. Colons are stripped, so version "v" and "aa:bb" give key
     * "v_aabb".
     */
    public static String getStoredValue(String apCacheVersion, String bssid) {
        WifiIdentity dbiVar = null;

        if (!TextUtils.isEmpty(apCacheVersion) && !TextUtils.isEmpty(bssid)) {
            bssid = bssid.replace(":", "");
            dbiVar = (WifiIdentity) ((WifiIdentityStore.InstanceHolder) null).getInstance().getEntry(apCacheVersion + "_" + bssid);
            if (dbiVar == null) {
                dbiVar = DatabaseUtil.findRecordByKeyAndName(apCacheVersion, bssid);
            }
        }
        return dbiVar == null ? "" : dbiVar.scanned ? dbiVar.poi : "";
    }

    /**
     * 清理缓存
     */
    public static void clearCache(int cityCode) {
        Prefs.putString(GeekManager.getInstance().context, buildFileKey(cityCode), "");
        Prefs.putString(GeekManager.getInstance().context, buildDiffKey(cityCode), "");
    }

    /**
     * The city code is appended after an underscore, so each city has its own key.
     */
    public static String buildKey(int cityCode) {
        return "sd3247232343936213649504046453053-16_" + cityCode;
    }

    private static String buildFileKey(int cityCode) {
        return "sd3247332513224645513645511235-12_" + cityCode;
    }

    /**
     * applyCacheResult writes the tag here for non-z2 results and under buildFileKey for z2
     * results.
     */
    public static String buildDiffKey(int cityCode) {
        return "sd3247332513224645513645511235-12_diff_" + cityCode;
    }

    /**
     * Returns null for empty input, so callers must check for null.
     */
    public static List<WifiIdentity> queryStoredAps(String param) {
        if (TextUtils.isEmpty(param)) return null;
        return DatabaseUtil.queryRecordsByName(param);
    }


    /**
     * Divides wifiAp.channel in place by the entry's label and floors it. Floor goes toward
     * negative infinity: -60 / 1.2 gives -50, and -61 / 1.2 = -50.83 gives -51. Returns true only
     * when it scaled.
     */
    public static boolean checkAndAdjust(String param, ScanSample wifiAp) {
        boolean cd = false;
        String bssid = wifiAp.bssid;
        if (!TextUtils.isEmpty(param) && !TextUtils.isEmpty(bssid)) {
            WifiIdentityStore store = ((WifiIdentityStore.InstanceHolder) null).getInstance();
            bssid = bssid.replace(":", "");
            String cacheKey = param + "_" + bssid;

            // Keys once found missing from the database return false without another lookup.
            if (store.missingEntries.get(cacheKey) != null) {
                return false;
            }
            WifiIdentity dbiVar = store.getEntry(cacheKey);
            if (dbiVar == null) {
                dbiVar = DatabaseUtil.findRecordByKeyAndName(param, bssid);
            } else {
                // A cached entry with a label is applied right away, without checking scanned.
                if (!TextUtils.isEmpty(dbiVar.label)) {
                    // 缩放后 的 rssi
                    wifiAp.channel = (int) Math.floor(wifiAp.channel / Double.parseDouble(dbiVar.label));
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_672, new Object[]{param, dbiVar.label, param, Integer.valueOf(wifiAp.channel)});
                    return true;
                }
                SdkLog.logResource(R.string.geek_sdk_log_673);
            }
            if (dbiVar == null) {
                // An empty placeholder marks the key as absent for the check above.
                store.missingEntries.put(cacheKey, new WifiIdentity());
                return false; // 数据库中没有
            }
            if (dbiVar.scanned) {
                // 缩放系数 ， 缩放 rssi
                wifiAp.channel = (int) Math.floor(wifiAp.channel / Double.parseDouble(dbiVar.label));
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_674, new Object[]{dbiVar.label, param, Integer.valueOf(wifiAp.channel)});
                // Entries that were scaled are remembered in knownEntries.
                store.knownEntries.put(cacheKey, dbiVar);
                cd = true;
            }
            return cd;
        }
        return false;
    }

    /**
     * Rereads the city code stored by onRecordUpdated or applyCacheResult.
     */
    public final int reloadCachedVersion() {
        this.cachedVersion = Prefs.getInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", 0);
        return this.cachedVersion;
    }

    public static int getCityCode() {
        return DeviceInfo.currentCode(); // 获取城市码
    }


    /**
     * Only storedValue is refreshed here; cachedVersion stays as it was.
     */
    public final void refreshStorage(int cityCode) {
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_781, new Object[]{Constants.logTag});
        this.storedValue = Prefs.getString(GeekManager.getInstance().context, buildKey(cityCode), "0");


    }

    /**
     * 应用缓存结果
     */
    final void applyCacheResult(ApCacheParser.ApUploadResult zzzzz, boolean z) {
        // Does nothing without meta. It saves progress as the version, retryCount as the stored
        // value, and the tag under the full or diff key chosen by z; an empty tag is saved as "".
        if (zzzzz != null && zzzzz.meta != null) {
            this.cachedVersion = zzzzz.meta.progress;// city
            Prefs.putInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", this.cachedVersion);


            this.storedValue = String.valueOf(zzzzz.meta.retryCount);

            Prefs.putString(GeekManager.getInstance().context, buildKey(zzzzz.meta.progress), this.storedValue);
            String fileKeyObject;
            if (z) {
                if (!TextUtils.isEmpty(zzzzz.meta.tag)) {
                    fileKeyObject = zzzzz.meta.tag;
                } else {
                    fileKeyObject = "";
                }
                Prefs.putString(GeekManager.getInstance().context, buildFileKey(zzzzz.meta.progress), fileKeyObject);
            } else {
                if (!TextUtils.isEmpty(zzzzz.meta.tag)) {
                    fileKeyObject = zzzzz.meta.tag;
                } else {
                    fileKeyObject = "";
                }

                Prefs.putString(GeekManager.getInstance().context, buildDiffKey(zzzzz.meta.progress), fileKeyObject);
            }


            // The backup sync runs after all the preference writes above.
            BackupFiles.flush();
        }
    }

    /**
     * Resets to "0", the same default loadState uses when nothing is stored.
     */
    public static void resetKey(int cityCode) {
        Prefs.putString(GeekManager.getInstance().context, buildKey(cityCode), "0");
    }

    /**
     * Drops the singleton, so the next getInstance reloads its state from preferences.
     */
    public static synchronized void release() {
        synchronized (ApCacheManager.class) {
            if (cacheManager2 != null) {
                cacheManager2.storedValue = null;
                cacheManager2.downloading = false;
                cacheManager2 = null;
            }
        }
    }
}
