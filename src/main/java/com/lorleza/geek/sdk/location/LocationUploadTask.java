/*
 * Runnable that uploads a single longitude/latitude to Config.uploadLocationUrl, together with a
 * coordinate label, distance, optional categories and, when enabled, nearby Wi-Fi samples.
 * Outcomes are reported through GeekManager.notifyCallback with event 113. Throttling and the
 * in-flight check work as in CoordinatesUploadTask. A sent request is answered through
 * FenceQueryCallback, which receives the reporter, categories and requestId and is left to clear
 * poiQuerying.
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
 * 上传当前坐标
 */
public final class LocationUploadTask implements Runnable {
    private final GeekManager owner;
    final double longitude;
    final double latitude;
    final String coordinate;
    final double distance;
    final JSONArray categories;
    final String requestId;

    public LocationUploadTask(final GeekManager owner,
                              final double longitude,
                              final double latitude,
                              final String coordinate,
                              final double distance,
                              final JSONArray categories,
                              final String requestId) {
        this.owner = owner;
        this.longitude = longitude;
        this.latitude = latitude;
        this.coordinate = coordinate;
        this.distance = distance;
        this.categories = categories;
        this.requestId = requestId;
    }

    /**
     * Uses the same lastTime and poiQuerying on the LocationReporter singleton as
     * CoordinatesUploadTask, so either upload kind can block the other.
     */
    @Override
    public void run() {
        final LocationReporter reporter = LocationReporter.getInstance();
        final double longitude = this.longitude;
        final double latitude = this.latitude;
        final String coordinate = this.coordinate;
        final double distance = this.distance;
        final JSONArray categories = this.categories;
        final String requestId = this.requestId;
        try {
            final long currentTime = System.currentTimeMillis();
            // If the clock has moved back, lastTime is reset to now, so this call is then rejected
            // as too frequent.
            if (currentTime - reporter.lastTime < 0) {
                reporter.lastTime = currentTime;
            }
            if (currentTime - reporter.lastTime < Config.uploadLocationInterval) {
                GeekManager.getInstance().notifyCallback(113, BaseGeekCallback.QUERY_NEARBY_POI_REQUEST_TOO_OFTEN, requestId);
                return;
            }
            // lastTime is updated even when the next check rejects the call as already requesting,
            // so the wait restarts.
            reporter.lastTime = currentTime;
            if (reporter.poiQuerying) {
                GeekManager.getInstance().notifyCallback(113, BaseGeekCallback.QUERY_NEARBY_POI_REQUESTING, requestId);
                return;
            }
            reporter.poiQuerying = true;
            // A zero longitude or latitude counts as missing; it clears the flag and reports
            // code 2.
            if (longitude == 0 || latitude == 0 || TextUtils.isEmpty(coordinate)) {
                reporter.poiQuerying = false;
                GeekManager.getInstance().notifyCallback(113, BaseGeekCallback.QUERY_NEARBY_POI_FAILED, requestId);
                return;
            }
            // Unlike the batch upload, the real latitude and longitude are passed into the base
            // report.
            JSONObject geekInfo = ReportBuilder.buildFullInfo(DeviceInfo.getDeviceId(), latitude, longitude, 0);
            geekInfo.put("version", 100);
            JSONObject appInfo = new JSONObject();
            // For example, longitude 116.4 and latitude 39.9 give "116.4,39.9", with longitude
            // first.
            final String str = longitude + "," + latitude;
            appInfo.put(Constants.keyLocation, str);
            appInfo.put("coordinate", coordinate);
            if (categories != null && categories.length() > 0) {
                appInfo.put("categoryList", categories);
            }
            appInfo.put("distance", distance);
            if (Config.uploadWifiSwitch == 1) {
                final List<ScanSample> samples = WifiScanner.getInstance().getWifiList(0);
                if (samples != null && !samples.isEmpty()) {
                    // Sorting happens before the cap, so the comparator's order decides which
                    // samples fill the uploadWifiMaxCount slots.
                    Collections.sort(samples, new WifiChannelComparator(reporter));
                    final JSONArray array = new JSONArray();
                    for (final ScanSample item : samples) {
                        if (array.length() >= Config.uploadWifiMaxCount) {
                            break;
                        }
                        // Samples below uploadWifiMinChannel are skipped and do not use up one of
                        // the slots.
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
            String url = urlManager.buildUrl(Config.uploadLocationUrl);
            ClientManager.sendNormal(-1, url, geekInfo.toString(),
                    new FenceQueryCallback(reporter, categories, requestId));
        } catch (final Throwable e) {
            // Any Throwable clears the in-flight flag, so later uploads are not blocked, and is
            // reported with the exception code and to CrashHandler.
            e.printStackTrace();
            reporter.poiQuerying = false;
            GeekManager.getInstance().notifyCallback(113, BaseGeekCallback.QUERY_NEARBY_POI_EXCEPTION, requestId);
            CrashHandler.getInstance().reportException(e);
        }
    }
}
