/*
 * Builds the request body sent to the cache service from the last known position, Wi-Fi scan
 * samples, serving-cell readings and a network snapshot, and handles the downloads that the
 * service's reply describes. requestCacheConfig queues work on handler 0: it posts the output of
 * buildUploadParams to Config.CACHE_URL, turns the reply into CacheResponse, CacheInfo and
 * CacheBundle through parseCacheResponse and parseCacheItems, hands boundary items to
 * FenceManager, and calls fetchCacheDataAsync when the first full AP item matches the city.
 * fetchCacheDataAsync runs on handler 1. It downloads the item through requestCacheData, which
 * checks the body's MD5 against the item checksum, then decrypts the body with the item's md5 text
 * and reports the result to a RecordCallback. The JSON key names used by the builder and the
 * parsers are held in the static fields at the end of the class.
 */
package com.lorleza.geek.sdk.payload;

import android.text.TextUtils;
import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.model.ServingCell;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.EmptyBytes;
import com.lorleza.geek.sdk.database.RecordCallback;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.b.upload.BaseUploader;
import com.lorleza.geek.sdk.b.type.DataFormat;
import com.lorleza.geek.sdk.b.type.UploadType;
import com.lorleza.geek.sdk.tracker.LocationTracker;
import com.lorleza.geek.sdk.location.ApCacheManager;
import com.lorleza.geek.sdk.location.CellManager;
import com.lorleza.geek.sdk.location.CrashHandler;
import com.lorleza.geek.sdk.location.FenceManager;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.location.NetworkSnapshot;
import com.lorleza.geek.sdk.location.SceneManager;
import com.lorleza.geek.sdk.event.EventReporter;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.DebugLog;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.Prefs;
import com.lorleza.geek.sdk.thread.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 缓存数据工具类，提供请求缓存数据、校验、解密等功能
 */
public final class CacheUtils {

    /**
     * HTTP请求超时时间（秒）
     */
    private static long timeoutSeconds = 5;

    /**
     * 构建上传数据包
     */
    public static String buildUploadParams(List<ScanSample> mScanList, boolean autoCollect) {
        // jobj collects the cache-request fields. It is nested into result under
        // Constants.KEY_CACHE_RESULT only as the last step of the try block, so an exception
        // anywhere before that returns the base device report without it.
        JSONObject jobj = new JSONObject();
        double lat = 0.0D;
        double lon = 0.0D;

        // Latitude and longitude stay 0.0 when the tracker returns no array; index 0 is read as
        // latitude and index 1 as longitude.
        double[] latLon = LocationTracker.getInstance().getLastLatLon();
        if (latLon != null) {
            lat = latLon[0];
            lon = latLon[1];
        }
        // The base report carries the device id and the position; its last argument is passed as
        // 0.
        JSONObject result = ReportBuilder.buildFullInfo(DeviceInfo.getDeviceId(), lat, lon, 0);
        try {
            // A stored serverTime of 0 is treated as none saved, and registerTime is then left
            // out.
            long regtime = Prefs.getLong(GeekManager.getInstance().context, "serverTime", 0L);
            if (regtime != 0) {
                result.put("registerTime", regtime);
            }

            //Wi-Fi
            JSONArray wifiArr = new JSONArray();
            // A null or empty scan list still produces an empty array under cellListKey, which is
            // what requestCacheConfig gets by passing null.
            if (mScanList != null && mScanList.size() > 0) {
                for (ScanSample obj : mScanList) {
                    JSONObject wifiObj = new JSONObject();
                    // Each sample contributes its bssid under apMacKey and its channel value under
                    // apRssiKey.
                    wifiObj.put(apMacKey, obj.bssid);
                    wifiObj.put(apRssiKey, obj.channel);
                    wifiArr.put(wifiObj);
                }
            }
            jobj.put(cellListKey, wifiArr);

            //位置
            if (lon != 0.0D && lat != 0.0D) {
                // Position is sent as strings and only when both coordinates are non-zero. With no
                // fix, or with either coordinate exactly 0.0, both keys are omitted.
                jobj.put(latitudeKey, String.valueOf(lat));
                jobj.put(longitudeKey, String.valueOf(lon));
            }
            jobj.put(emptyValueKey, "");
            jobj.put(deviceIdKey, DeviceInfo.getDeviceId());

            //基站
            ServingCell cellInfo = DeviceInfo.getCellInfo();
            // Cell fields are written only when a serving cell exists and its mnc is non-zero; for
            // a cell with mnc 0 the whole block is skipped.
            if (cellInfo != null && cellInfo.mnc != 0) {
                // areaCode, cellId, mnc and mcc go under the signal-level, signal-quality,
                // network-type and carrier keys in that order, each converted to a string.
                jobj.put(signalLevelKey, String.valueOf(cellInfo.areaCode));
                jobj.put(signalQualityKey, String.valueOf(cellInfo.cellId));
                jobj.put(networkTypeKey, String.valueOf(cellInfo.mnc));
                jobj.put(carrierKey, String.valueOf(cellInfo.mcc));
                jobj.put(Constants.KEY_CELL_TYPE, String.valueOf(cellInfo.networkType));
                jobj.put("", cellInfo.pci);

                // networkType 0 adds bandwidth and the earfcn, rsrp, rsrq, rssi and rssnr
                // readings. networkType 3 adds the csi and ss readings with arfcn. Any other type
                // adds nothing beyond the common fields.
                if (cellInfo.networkType == 0) {
                    jobj.put("bandwidth", cellInfo.bandwidth);
                    jobj.put("", cellInfo.earfcn);
                    jobj.put("", cellInfo.rsrp);
                    jobj.put("", cellInfo.rsrq);
                    jobj.put("", cellInfo.rssi);
                    jobj.put("", cellInfo.rssnr);
                } else if (cellInfo.networkType == 3) {
                    jobj.put("", cellInfo.csiRsrp);
                    jobj.put("", cellInfo.csiRsrq);
                    jobj.put("", cellInfo.csiSinr);
                    jobj.put("", cellInfo.ssRsrp);
                    jobj.put("", cellInfo.ssRsrq);
                    jobj.put("", cellInfo.arfcn);
                    jobj.put("ssSinr", cellInfo.ssSinr);
                }
            }

            jobj.put(leadingZeroKey, 0);

            // Seven entries of the snapshot are read. Entries 0 and 1 must parse as integers, and
            // entries 2 to 6 pass through DeviceInfo.normalize. A shorter array or a non-numeric
            // entry throws, the throw is caught below, and the remaining keys and the nested
            // object are left out.
            String[] apapArr = NetworkSnapshot.collect(autoCollect);
            jobj.put(firstSnapshotKey, Integer.parseInt(apapArr[0]));
            jobj.put(secondSnapshotKey, Integer.parseInt(apapArr[1]));
            jobj.put(thirdSnapshotKey, DeviceInfo.normalize(apapArr[2]));
            jobj.put(fourthSnapshotKey, DeviceInfo.normalize(apapArr[3]));
            jobj.put(fifthSnapshotKey, DeviceInfo.normalize(apapArr[4]));
            jobj.put(sixthSnapshotKey, DeviceInfo.normalize(apapArr[5]));
            jobj.put(seventhSnapshotKey, DeviceInfo.normalize(apapArr[6]));
            jobj.put(trailingZeroKey, 0);
            jobj.put(secondTrailingZeroKey, 0);

            // A current code of 0 is treated as absent and not sent.
            int storedValue = DeviceInfo.currentCode();
            if (storedValue != 0) {
                jobj.put(storedValueKey, storedValue);
            }

            result.put(Constants.KEY_CACHE_RESULT, jobj);

        } catch (Throwable e) {
            // Failures are only printed; the caller still gets a string and is not told which
            // fields are missing.
            e.printStackTrace();
        }


        // The result is serialized even after a caught failure, so callers receive JSON containing
        // whatever fields were set before the throw.
        return result.toString();
    }

    /**
     * Asks the cache service what data the city has, then fetches its fences and its AP list.
     */
    public static void requestCacheConfig(final int cityId) {
        // The whole exchange is queued on handler 0 rather than run inline.
        HandlerManager.getInstance().getHandler(0).post(new Runnable() {
            @Override
            public void run() {
                // The body is built without scan samples and with autoCollect false; the first
                // argument, -1, is passed unchanged to ClientManager.sendNormal.
                ClientManager.sendNormal(-1, Config.CACHE_URL, buildUploadParams(null, false), new BaseRequest.RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // parseCacheResponse never returns null, so only a resultCode of 0 with a
                        // parsed cacheData continues. A malformed reply leaves resultCode at -1
                        // and stops here.
                        CacheResponse response = parseCacheResponse(result);
                        if (response.resultCode != 0 || response.info == null || response.info.cacheData == null) {
                            return;
                        }
                        CacheBundle bundle = response.info.cacheData;
                        // Full boundary items go to FenceManager with the flag true. The boundary
                        // diff list and the other lists in the bundle are not used on this path.
                        if (bundle.boundaryData != null) {
                            FenceManager.getInstance().requestFenceData(bundle.boundaryData, true);
                        }
                        // assignIds runs on apFullData before the check below, whether or not that
                        // list is null.
                        BaseUploader.assignIds(bundle.apFullData);
                        // Only the first full AP item is considered, and only when its progress,
                        // which parseCacheItems fills from expireKey, equals the requested cityId.
                        // For cityId 1, an item with progress 2 is skipped.
                        if (bundle.apFullData != null && bundle.apFullData.get(0).progress == cityId) {
                            // pendingTask holds the item before the download starts. The same
                            // manager then receives the result as the RecordCallback, with action
                            // code 5011 and isFullSync true.
                            ApCacheManager.getInstance().pendingTask = bundle.apFullData.get(0);
                            fetchCacheDataAsync(5011, bundle.apFullData.get(0), ApCacheManager.getInstance(), true, cityId);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, int code) {
                        // A failed config request is only logged with its code; nothing is retried
                        // here.
                        AuxLog.logMessage("cache config failed: " + code);
                    }
                });
            }
        });
    }

    /**
     * 请求缓存数据
     *
     */
    public static void fetchCacheDataAsync(final int actionCode, final ResourceItem configData, final RecordCallback mCallback, final boolean isFullSync, final int cityId) {
        // This try only guards the posting of the task; failures inside run are handled there.
        try {

            DebugLog.log("get cache data, city=" + cityId + ", isFullData=" + isFullSync);
            // The task is posted to handler 1 with zero delay, so the download and decryption run
            // in turn with other work on that handler instead of in the caller.
            HandlerManager.getInstance().getHandler(1).postDelayed(new Runnable() {

                @Override
                public void run() {
                    String data;
                    String decrypt; // 解密后数据
                    String keyStr = null;

                    // An item without a url or checksum is reported as a failure with no cleanup
                    // and no network access.
                    if (null != configData && !TextUtils.isEmpty(configData.url)
                            && !TextUtils.isEmpty(configData.checksum)) {

                        //清除过期场景
                        SceneManager.getInstance().cleanExpiredEntries();
                        //清除黑名单
                        CellManager.getInstance().clearBlacklist();

                        //从服务器请求缓存数据
                        data = requestCacheData(actionCode, configData);

                        // requestCacheData returns an empty string for every failure, including a
                        // checksum mismatch, so empty data is reported as a failed update.
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                //解密数据
                                keyStr = configData.md5;

                                // Any one of the three compatibility switches set to open selects
                                // GCM; otherwise CBC is used. The key is the item's md5 text,
                                // encoded with the platform default charset by getBytes.
                                if ("open".equals(Constants.SWITCH_COMPAT_DECRYPT)
                                        || "open".equals(Constants.SWITCH_COMPAT_DECRYPT_ALT)
                                        || "open".equals(Constants.SWITCH_COMPAT_DECRYPT_EXTRA)) {
                                    decrypt = CryptoUtils.decryptGcmWithKey(data, keyStr.getBytes());
                                } else {
                                    decrypt = CryptoUtils.decryptCbcWithKey(data, keyStr.getBytes());
                                }

                                // An empty decryption result counts as a failure; only non-empty
                                // plaintext is passed to the callback with true.
                                if (TextUtils.isEmpty(decrypt)) {
                                    AuxLog.logResource(R.string.geek_sdk_log_792);
                                    mCallback.onRecordUpdated(false, "", isFullSync, cityId, actionCode);
                                } else if (mCallback != null) {
                                    mCallback.onRecordUpdated(true, decrypt, isFullSync, cityId, actionCode);
                                    return;
                                }

                            } catch (Throwable ex) {
                                // Any throwable from decryption, or from the success call above,
                                // is logged with its stack trace and reported as a failure with
                                // false. It is then forwarded to CrashHandler. A throw from the
                                // success call therefore leads to a second call with false.
                                AuxLog.logResourceFormatted(R.string.geek_sdk_log_793, Log.getStackTraceString(ex));
                                mCallback.onRecordUpdated(false, "", isFullSync, cityId, actionCode);
                                CrashHandler.getInstance().reportException(ex);
                                return;
                            }
                            return;
                        } else {
                            // Empty data after a download attempt and a failed item guard log
                            // different messages, so the two cases can be told apart in the log.
                            AuxLog.logResource(R.string.geek_sdk_log_791);
                            mCallback.onRecordUpdated(false, "", isFullSync, cityId, actionCode);
                            return;
                        }
                    } else {
                        AuxLog.logResource(R.string.geek_sdk_log_789);
                        mCallback.onRecordUpdated(false, "", isFullSync, cityId, actionCode);
                        return;
                    }
                }
            }, 0L);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * 请求缓存数据
     * <ul>
     * <li>请求网络</li>
     * <li>校验checksum</li>
     * </ul>
     *
     */
    private static String requestCacheData(final int actionCode, final ResourceItem configData) {
        // This guard and the context check below return before the try, so ClientManager.shutdown
        // is not called for them.
        if (configData == null
                || TextUtils.isEmpty(configData.url) || TextUtils.isEmpty(configData.checksum)) {
            return "";
        }

        if (GeekManager.getInstance().context == null) {
            return "";
        }

        String response = "";
        boolean isSuccess = false;

        final String url = configData.url;

        // Every path inside this try, including its early returns, runs the finally block.
        try {
            //上报事件
            EventReporter.InstanceHolder.instance.reportEvent(actionCode);

            //网络
            final OkHttpClient.Builder builder = ClientManager.newClientBuilder();

            // Unless the retry switch is open, connection-failure retries are turned off on this
            // builder. Its connect timeout is set from timeoutSeconds, which starts at 5 seconds.
            if (!"open".equals(Constants.SWITCH_RETRY_ON_FAILURE)) {
                builder.retryOnConnectionFailure(false);
            }
            builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);

            final Request request = new Request.Builder().url(url).build();
            final OkHttpClient client = ClientManager.getClient();
            // execute blocks the current thread, here handler 1's task from fetchCacheDataAsync,
            // until the response arrives or the call throws.
            Response httpResponse = client.newCall(request).execute();
            //无网络返回码504；解密密钥不写入日志
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_788, new Object[]{url, "***", httpResponse.code(), httpResponse.isSuccessful()});

            // Unless the HTTPS-only switch is open, a 504 or any other unsuccessful status
            // triggers one more request. That request goes to the same address with every
            // occurrence of https replaced by http, and the first response is closed before the
            // second call.
            if (!"open".equals(Constants.SWITCH_HTTPS_ONLY)
                    && (httpResponse.code() == 504 || !httpResponse.isSuccessful())) {
                //采用http请求
                final String httpCacheUrl = url.replace("https", "http");
                httpResponse.close();
                httpResponse = client.newCall(new Request.Builder().url(httpCacheUrl).build()).execute();
                SdkLog.logResource(R.string.geek_sdk_log_789);
            }

            // The current response, whether the first or the retried one, must be successful;
            // otherwise it is closed and an empty string is returned.
            if (!httpResponse.isSuccessful()) {
                httpResponse.close();
                return "";
            }
            final ResponseBody responseBody = httpResponse.body();
            if (null == responseBody) {
                return "";
            }
            // string() reads the whole body into memory and closes it.
            response = responseBody.string();

            //校验checksum
            String md5 = configData.checksum;
            // The body is accepted only if its MD5 hex digest equals the item checksum, ignoring
            // case, so an upper-case digest still matches. An empty body fails the check.
            if (!TextUtils.isEmpty(md5) && !TextUtils.isEmpty(response)) {
                String md5Data = DeviceInfo.md5Hex(response);
                isSuccess = md5.equalsIgnoreCase(md5Data);
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_250, isSuccess);
            } else {
                isSuccess = false;
            }

            // On a mismatch the downloaded text is discarded and the caller sees an empty string,
            // the same as after a network failure.
            if (!isSuccess) {
                response = "";
            }
        } catch (Throwable e) {
            // Exceptions log only their message and return an empty string; the finally block
            // still runs.
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_253, e.getMessage());
            e.printStackTrace();
            return "";
        } finally {
            ClientManager.shutdown();
        }
        return response;
    }

    /**
     * 解析缓存数据响应
     *
     */
    public static CacheResponse parseCacheResponse(String data) {
        // The response starts with resultCode -1 and info null. It is returned as is if the text
        // is not JSON, so callers never need a null check on the result itself.
        CacheResponse response = new CacheResponse();
        try {
            JSONObject jsonObj = new JSONObject(data);
            // A missing result code keeps -1, which requestCacheConfig treats as failure like any
            // non-zero code.
            response.resultCode = jsonObj.optInt(resultCodeKey, -1);
            JSONObject cacheObj = jsonObj.optJSONObject(cacheResultKey);
            // Without the cache-result object, info stays null. Otherwise info is attached only
            // after every list has parsed, so an exception partway through also leaves info null.
            if (cacheObj != null) {
                CacheInfo cacheInfo = new CacheInfo();
                cacheInfo.serverTime = cacheObj.optLong("serverTime");
                cacheInfo.cityId = cacheObj.optInt("cityId");
                cacheInfo.configData = cacheObj.optString("configData");

                JSONObject cacheDataObj = cacheObj.optJSONObject("cacheData");
                if (cacheDataObj != null) {
                    CacheBundle cacheBundle = new CacheBundle();
                    List<ResourceItem> configList;
                    //请求AP边界 全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray(apBoundaryDataKey));
                    if (configList != null) {
                        cacheBundle.apBoundaryData = configList;
                    }
                    //请求AP边界 差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray(cacheTypeKey));
                    if (configList != null) {
                        cacheBundle.apBoundaryDiffData = configList;
                    }

                    //请求AP库全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray(apFullDataKey));
                    if (configList != null) {
                        cacheBundle.apFullData = configList;
                        // Only the two AP lists and the two cell lists get a resourceType here;
                        // the boundary, Bluetooth, iBeacon, mixed and station lists keep whatever
                        // a new ResourceItem holds.
                        markCacheType(cacheBundle.apFullData, UploadType.AP_FULL);
                    }

                    //请求AP库差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray(apDiffDataKey));
                    if (configList != null) {
                        cacheBundle.apDiffData = configList;
                        markCacheType(cacheBundle.apDiffData, UploadType.AP_DIFF);
                    }

                    //请求边界数据 全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("boundaryData"));
                    if (configList != null) {
                        cacheBundle.boundaryData = configList;
                    }

                    //请求边界数据 差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("boundaryDiffData"));
                    if (configList != null) {
                        cacheBundle.boundaryDiffData = configList;
                    }

                    //请求基站库全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("cellData"));
                    if (configList != null) {
                        cacheBundle.cellFullData = configList;
                        markCacheType(cacheBundle.cellFullData, UploadType.CELL_FULL);
                    }

                    //请求基站库差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray(Constants.KEY_CELL_DIFF_DATA));
                    if (configList != null) {
                        cacheBundle.cellDiffData = configList;
                        markCacheType(cacheBundle.cellDiffData, UploadType.CELL_DIFF);
                    }

                    //请求蓝牙库全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("bluetoothData"));
                    if (configList != null) {
                        cacheBundle.bluetoothData = configList;
                    }

                    //请求蓝牙库差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("bluetoothDiffData"));
                    if (configList != null) {
                        cacheBundle.bluetoothDiffData = configList;
                    }

                    //请求iBeacon库全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("iBeaconData"));
                    if (configList != null) {
                        cacheBundle.iBeaconData = configList;
                    }

                    //请求iBeacon库差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("iBeaconDiffData"));
                    if (configList != null) {
                        cacheBundle.iBeaconDiffData = configList;
                    }

                    //请求AP&Cell混合库全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("assistCellApData"));
                    if (configList != null) {
                        cacheBundle.assistCellApData = configList;
                    }

                    //请求AP&Cell混合库差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("assistCellApDiffData"));
                    if (configList != null) {
                        cacheBundle.assistCellApDiffData = configList;
                    }

                    //机场边界点全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("airportBoundaryData"));
                    if (configList != null) {
                        cacheBundle.airportBoundaryData = configList;
                    }

                    //机场边界点差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("airportBoundaryDiffData"));
                    if (configList != null) {
                        cacheBundle.airportBoundaryDiffData = configList;
                    }

                    //火车站边界点全量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("trainStationBoundaryData"));
                    if (configList != null) {
                        cacheBundle.trainStationBoundaryData = configList;
                    }
                    //火车站边界点差量
                    configList = parseCacheItems(cacheDataObj.optJSONArray("trainStationBoundaryDiffData"));
                    if (configList != null) {
                        cacheBundle.trainStationBoundaryDiffData = configList;
                    }

                    cacheInfo.cacheData = cacheBundle;
                }
                response.info = cacheInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 标记需要缓存的Uploadtype
     *
     */
    private static void markCacheType(List<ResourceItem> rsrcList, UploadType cacheType) {
        // A null list is ignored; every item in a non-null list has its type overwritten.
        if (rsrcList == null) {
            return;
        }
        for (ResourceItem resource : rsrcList) {
            resource.resourceType = cacheType;
        }
    }

    /**
     * Turns one cache array into ResourceItems and returns null for a null or empty array. Entries
     * that are not JSON objects are skipped, so an array holding only such entries yields an
     * empty, non-null list.
     */
    private static List<ResourceItem> parseCacheItems(final JSONArray jarr) {
        if (jarr == null || jarr.length() == 0) {
            return null;
        }
        final List<ResourceItem> configList = new ArrayList<ResourceItem>();
        ResourceItem item;
        final int arrLen = jarr.length();
        for (int i = 0; i < arrLen; i++) {
            JSONObject configData = jarr.optJSONObject(i);
            if (configData != null) {
                item = new ResourceItem();
                item.name = configData.optString(nameKey);
                item.versionCode = configData.optInt(versionCodeKey);
                item.url = configData.optString(urlKey);
                if ("open".equals("mxAll")) {
                    item.url = item.url.replace("https", "http");
                }
                // The md5 text becomes the decryption key used later by fetchCacheDataAsync. When
                // SWITCH_ITEM_KEY_DECRYPT is open and XOR decryption with the key from
                // StringDecoder gives a non-empty result, that result replaces the raw value;
                // otherwise the raw value is kept.
                String md5 = configData.optString(md5ValueKey);
                String decoded;
                if ((Constants.SWITCH_ITEM_KEY_DECRYPT.equals("open") || "miuios".equals("open"))
                        && !TextUtils.isEmpty(decoded = CryptoUtils.decryptXorWithKey(md5, StringDecoder.unscrambleString(EmptyBytes.EMPTY_BYTES_B)))) {
                    md5 = decoded;
                }
                item.md5 = md5;
                // checksum, not md5, is what requestCacheData compares with the MD5 digest of the
                // downloaded body.
                item.checksum = configData.optString(checksumKey);
                item.tag = configData.optString(tagKey);
                // Several fields are filled from keys with different names: retryCount from
                // sizeKey, progress from expireKey, priority from flagKey and sizeBytes from
                // timestampKey2. requestCacheConfig compares progress with the city id.
                item.retryCount = configData.optInt(sizeKey);
                item.maxRetries = configData.optInt(maxRetriesKey);
                item.savePath = configData.optString(savePathKey);
                item.progress = configData.optInt(expireKey);
                item.priority = configData.optInt(flagKey);
                item.sizeBytes = configData.optLong(timestampKey2);
                // The format code is mapped through DataFormat.fromCode. resourceType is not set
                // here and is left to markCacheType.
                item.status = DataFormat.fromCode(configData.optInt(formatKey));

                configList.add(item);
            }
        }
        return configList;
    }

    /**
     * 解析单条缓存资源信息
     *
     */
    public static List<ResourceItem> parseSingleCacheItem(final String data) {
        // Builds a one-item list from a single JSON object. It returns null for null input or for
        // text that is not a JSON object.
        ResourceItem item = null;
        try {
            if (data == null) {
                return null;
            }
            JSONObject jsonObj = new JSONObject(data);
            final List<ResourceItem> configList = new ArrayList<ResourceItem>();
            item = new ResourceItem();
            item.name = jsonObj.optString(nameKey);
            item.versionCode = jsonObj.optInt(versionCodeKey);
            item.url = jsonObj.optString(urlKey);
            // Unlike in parseCacheItems, the md5 value is stored as read, with no
            // switch-controlled decryption.
            item.md5 = jsonObj.optString(md5ValueKey);
            item.checksum = jsonObj.optString(checksumKey);
            item.tag = jsonObj.optString(tagKey);
            item.retryCount = jsonObj.optInt(sizeKey);
            item.maxRetries = jsonObj.optInt(maxRetriesKey);
            item.savePath = jsonObj.optString(savePathKey);
            item.progress = jsonObj.optInt(expireKey);
            item.priority = jsonObj.optInt(flagKey);
            item.sizeBytes = jsonObj.optLong(timestampKey2);
            // Format and type come from the literal keys cacheStructType and cacheType rather than
            // formatKey, so this parser fills resourceType itself from the type label through
            // UploadType.fromLabel.
            item.status = DataFormat.fromCode(jsonObj.optInt("cacheStructType"));
            item.resourceType = UploadType.fromLabel(jsonObj.optString("cacheType"));
            configList.add(item);
            return configList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 缓存应答
     *
     */
    public static final class CacheResponse {

        /**
         * -1 marks a reply that was not parsed or had no result code; requestCacheConfig treats
         * only 0 as success.
         */
        public int resultCode = -1;

        /**
         * Null when the reply lacks the cache-result object or when parsing stopped before it
         * finished.
         */
        public CacheInfo info;
    }

    /**
     * 缓存信息
     *
     */
    public static final class CacheInfo {
        /**
         * Filled with optLong, so a missing value reads as 0.
         */
        public long serverTime; // 服务器时间
        /**
         * Filled with optInt, so a missing value reads as 0.
         */
        public int cityId; // 城市ID
        public String configData; // 配置数据
        /**
         * Null when the cacheData object is absent; inside the bundle, each list is null unless
         * its array had entries.
         */
        public CacheBundle cacheData; // 缓存数据
    }

    /**
     * 缓存资源包
     *
     */
    public static final class CacheBundle {

        //AP边界点全量
        public List<ResourceItem> apBoundaryData;
        //AP边界点差量
        public List<ResourceItem> apBoundaryDiffData;
        //AP库全量
        public List<ResourceItem> apFullData;
        //AP库差量
        public List<ResourceItem> apDiffData;
        //边界全量
        public List<ResourceItem> boundaryData;
        //边界差量
        public List<ResourceItem> boundaryDiffData;
        //基站库全量
        public List<ResourceItem> cellFullData;
        //基站库差量
        public List<ResourceItem> cellDiffData;
        //蓝牙库全量
        public List<ResourceItem> bluetoothData;
        //蓝牙库差量
        public List<ResourceItem> bluetoothDiffData;
        //iBeacon库全量
        public List<ResourceItem> iBeaconData;
        //iBeacon库差量
        public List<ResourceItem> iBeaconDiffData;
        //AP&CELL混合库全量
        public List<ResourceItem> assistCellApData;
        //AP&CELL混合库差量
        public List<ResourceItem> assistCellApDiffData;
        //机场边界全量
        public List<ResourceItem> airportBoundaryData;
        //机场边界差量
        public List<ResourceItem> airportBoundaryDiffData;
        //火车站边界全量
        public List<ResourceItem> trainStationBoundaryData;
        //火车站边界差量
        public List<ResourceItem> trainStationBoundaryDiffData;
    }

    // 以下字段名多数在运行时解码得到
    public final static String firstSnapshotKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String secondSnapshotKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String leadingZeroKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String thirdSnapshotKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String fourthSnapshotKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String fifthSnapshotKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String sixthSnapshotKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String seventhSnapshotKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String trailingZeroKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String secondTrailingZeroKey = StringDecoder.unscrambleString(new byte[]{});
    public final static String storedValueKey = StringDecoder.unscrambleString(new byte[]{});
    /**
     * These keys are taken directly from Constants rather than decoded here.
     */
    public final static String cellListKey = Constants.KEY_CELL_LIST;
    public final static String apMacKey = Constants.KEY_AP_MAC;
    /**
     * buildUploadParams writes each scan sample's channel value under this key.
     */
    public final static String apRssiKey = Constants.KEY_AP_RSSI;
    public final static String latitudeKey = Constants.KEY_LATITUDE;
    public final static String longitudeKey = Constants.KEY_LONGITUDE;
    public final static String signalLevelKey = Constants.KEY_SIGNAL_LEVEL;
    public final static String signalQualityKey = Constants.KEY_SIGNAL_QUALITY;
    public final static String networkTypeKey = Constants.KEY_NETWORK_TYPE;
    public final static String carrierKey = Constants.KEY_CARRIER;
    public final static String deviceIdKey = Constants.KEY_DEVICE_ID;
    public final static String emptyValueKey = StringDecoder.unscrambleString(new byte[]{});

    /**
     * Read by parseCacheResponse with -1 as the default.
     */
    public final static String resultCodeKey = Constants.KEY_RESULT_CODE;

    public final static String dataKey = Constants.KEY_DATA;

    /**
     * The same constant that buildUploadParams uses to nest its request fields; parseCacheResponse
     * reads the reply's cache object under it.
     */
    public final static String cacheResultKey = Constants.KEY_CACHE_RESULT;

    public final static String reservedKey = StringDecoder.unscrambleString(new byte[]{});

    public final static String apBoundaryDataKey = StringDecoder.unscrambleString(new byte[]{});

    /**
     * parseCacheResponse reads the AP boundary diff array under this key, while
     * parseSingleCacheItem reads its type from the literal cacheType instead.
     */
    public final static String cacheTypeKey = Constants.KEY_CACHE_TYPE;

    public final static String apFullDataKey = StringDecoder.unscrambleString(new byte[]{});

    public final static String apDiffDataKey = StringDecoder.unscrambleString(new byte[]{});

    public final static String nameKey = StringDecoder.unscrambleString(new byte[]{});

    public final static String versionCodeKey = StringDecoder.unscrambleString(new byte[]{});

    /**
     * The item's download address; requestCacheData may retry it with https replaced by http.
     */
    public final static String urlKey = Constants.KEY_URL;

    /**
     * Holds the item's decryption key text, which parseCacheItems may decrypt before storing it.
     */
    public final static String md5ValueKey = StringDecoder.unscrambleString(new byte[]{});

    /**
     * Holds the expected MD5 digest of the downloaded body.
     */
    public final static String checksumKey = StringDecoder.unscrambleString(new byte[]{});

    public final static String tagKey = StringDecoder.unscrambleString(new byte[]{});

    /**
     * Both parsers store this value in ResourceItem.retryCount.
     */
    public final static String sizeKey = Constants.KEY_SIZE;

    public final static String maxRetriesKey = StringDecoder.unscrambleString(new byte[]{});

    public final static String savePathKey = StringDecoder.unscrambleString(new byte[]{});

    /**
     * Stored in progress, which requestCacheConfig compares with the requested city id.
     */
    public final static String expireKey = Constants.KEY_EXPIRE;

    /**
     * Both parsers store this value in ResourceItem.priority.
     */
    public final static String flagKey = Constants.KEY_FLAG;

    /**
     * Read with optLong into sizeBytes, so a missing value reads as 0.
     */
    public final static String timestampKey2 = Constants.KEY_TIMESTAMP;

    /**
     * Used only by parseCacheItems; parseSingleCacheItem reads cacheStructType instead.
     */
    public final static String formatKey = StringDecoder.unscrambleString(new byte[]{});
}
