package com.lorleza.geek.sdk.location;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * When Wi-Fi scan results last arrived, and whether the connected access point is the one the
 * device is connected to day by day (cell triggers are skipped on it).
 */
public final class WifiSceneManager {
    private static final WifiSceneManager instance = new WifiSceneManager();
    volatile long lastUploadTime;
    private final Set<String> dailyBssids = new CopyOnWriteArraySet<>();

    public static WifiSceneManager getInstance() {
        return instance;
    }

    public static long getLastUploadTime() {
        return instance.lastUploadTime;
    }

    public boolean isMatchedDailyBssid() {
        Context context = GeekManager.getInstance().context;
        if (context == null || !WifiScanner.getInstance().isWifiConnected()) {
            return false;
        }
        try {
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            String bssid = info == null ? null : info.getBSSID();
            return bssid != null && dailyBssids.contains(bssid.toLowerCase());
        } catch (Exception e) {
            return false;
        }
    }
}
