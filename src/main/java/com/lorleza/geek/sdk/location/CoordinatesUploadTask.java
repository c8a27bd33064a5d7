/*
 * Runnable that uploads up to ten coordinate pairs to Config.uploadCoordinatesUrl, together with
 * an anchor coordinate, a distance, optional categories and, when enabled, nearby Wi-Fi samples.
 * Each outcome is reported through GeekManager.notifyCallback with event 119 and the caller's
 * requestId. It shares LocationReporter's lastTime and poiQuerying with LocationUploadTask. A call
 * is turned away if it comes within Config.uploadLocationInterval of the last accepted call, or
 * while another query is still running. On a successful send the response goes to
 * FenceSyncCallback, and poiQuerying stays set for that callback to handle.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.payload.ReportBuilder;
import com.lorleza.geek.sdk.thread.DeviceInfo;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传采集到的坐标
 */
public final class CoordinatesUploadTask implements Runnable {
    private final GeekManager owner;
    /**
     * Holds two-element numeric arrays; run trims it in place to ten entries and skips any entry
     * of another length.
     */
    final JSONArray coordinates;
    final String coordinate;
    final double distance;
    final JSONArray categories;
    final String requestId;

    public CoordinatesUploadTask(final GeekManager owner,
                                 final JSONArray coordinates,
                                 final String coordinate,
                                 final double distance,
                                 final JSONArray categories,
                                 final String requestId) {
        this.owner = owner;
        this.coordinates = coordinates;
        this.coordinate = coordinate;
        this.distance = distance;
        this.categories = categories;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        final LocationReporter reporter = LocationReporter.getInstance();
        final JSONArray coordinates = this.coordinates;
        final String coordinate = this.coordinate;
        final double distance = this.distance;
        final JSONArray categories = this.categories;
        final String requestId = this.requestId;
        try {
            final long currentTime = System.currentTimeMillis();
            // If the clock has moved back, lastTime is reset to now, so the interval check below
            // rejects this call instead of blocking until the clock catches up.
            if (currentTime - reporter.lastTime < 0) {
                reporter.lastTime = currentTime;
            }
            if (currentTime - reporter.lastTime < Config.uploadLocationInterval) {
                GeekManager.getInstance().notifyCallback(119, BaseGeekCallback.QUERY_NEARBY_POI_REQUEST_TOO_OFTEN, requestId);
                return;
            }
            // lastTime is stamped before the in-flight check, so even a call rejected as
            // "requesting" restarts the interval window.
            reporter.lastTime = currentTime;
            if (reporter.poiQuerying) {
                GeekManager.getInstance().notifyCallback(119, BaseGeekCallback.QUERY_NEARBY_POI_REQUESTING, requestId);
                return;
            }
            // The flag is set before validation, so every early return after this point must clear
            // it again.
            reporter.poiQuerying = true;
            if (coordinates == null || coordinates.length() == 0 || TextUtils.isEmpty(coordinate)) {
                reporter.poiQuerying = false;
                GeekManager.getInstance().notifyCallback(119, BaseGeekCallback.QUERY_NEARBY_POI_FAILED, requestId);
                return;
            } else if (coordinates.length() > 10) {
                // Removing from the tail keeps the first ten pairs; with 13 entries, three are
                // removed. This changes the array the caller passed in.
                while (coordinates.length() > 10) {
                    coordinates.remove(coordinates.length() - 1);
                }
            }
            // The position arguments are zero because this batch has no single position; the pairs
            // go into appInfo instead.
            JSONObject geekInfo = ReportBuilder.buildFullInfo(DeviceInfo.getDeviceId(), 0, 0, 0);
            geekInfo.put("version", 100);
            JSONObject appInfo = new JSONObject();
            JSONArray coordinateArray = new JSONArray();
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray c = coordinates.getJSONArray(i);
                if (c.length() == 2) {
                    // For example, [116.4, 39.9] becomes the string "116.4,39.9".
                    final String str = c.getDouble(0) + "," + c.getDouble(1);
                    coordinateArray.put(str);
                }
            }
            appInfo.put(Constants.keyCoordinateList, coordinateArray);
            appInfo.put("coordinate", coordinate);
            if (categories != null && categories.length() > 0) {
                appInfo.put("categoryList", categories);
            }
            appInfo.put("distance", distance);
            if (Config.uploadWifiSwitch == 1) {
                final List<ScanSample> samples = WifiScanner.getInstance().getWifiList(0);
                if (samples != null && !samples.isEmpty()) {
                    // Sorting happens before the count cap, so WifiChannelComparator's order
                    // decides which samples are kept.
                    Collections.sort(samples, new WifiChannelComparator(reporter));
                    final JSONArray array = new JSONArray();
                    for (final ScanSample item : samples) {
                        // The loop stops at uploadWifiMaxCount kept entries; samples below
                        // uploadWifiMinChannel are skipped and do not count toward that limit.
                        if (array.length() >= Config.uploadWifiMaxCount) {
                            break;
                        }
                        if (item.channel >= Config.uploadWifiMinChannel) {
                            final JSONObject json = new JSONObject();
                            WifiScanner.getInstance();
                            json.put(Constants.keyWifiSsid, WifiScanner.stripQuotes(item.ssid));
                            json.put(Constants.keyWifiBssid, item.bssid);
                            json.put(Constants.keyWifiLevel, item.level);
                            json.put(Constants.keyWifiChannel, item.channel);
                            json.put(Constants.keyWifiBandwidth, item.bandwidth);
                            array.put(json);
                        }
                    }
                    appInfo.put(Constants.keyWifiList, array);
                }
            }
            geekInfo.put(ReportBuilder.keySdkInfo, appInfo);
            ApiUrls urlManager = ApiUrls.getInstance();
            String url = urlManager.buildUrl(Config.uploadCoordinatesUrl);
            ClientManager.sendNormal(-1, url, geekInfo.toString(),
                    new FenceSyncCallback(reporter, categories, requestId));
        } catch (final Throwable e) {
            // Catching Throwable also covers JSON and network errors: the flag is cleared, the
            // exception code is sent, and the error is counted by CrashHandler.
            e.printStackTrace();
            reporter.poiQuerying = false;
            GeekManager.getInstance().notifyCallback(119, BaseGeekCallback.QUERY_NEARBY_POI_EXCEPTION, requestId);
            CrashHandler.getInstance().reportException(e);
        }
    }
}
