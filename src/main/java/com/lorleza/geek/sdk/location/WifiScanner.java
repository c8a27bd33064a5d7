/*
 * Keeps one process-wide scanner that starts Wi-Fi scans, caches the latest raw results and turns
 * them into samples on request. startScan registers the results receiver once and asks WifiManager
 * to scan. When results arrive, readResults stores them and stamps WifiSceneManager with the time.
 * getWifiList reads that cache, and the other methods report the connected access point or compare
 * sample lists by bssid.
 */
package com.lorleza.geek.sdk.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.thread.SdkLog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi scans through WifiManager. Results are handed out as ScanSample lists whose channel
 * field holds the RSSI (readers sort and threshold on it), level the frequency and bandwidth
 * the channel width.
 */
public final class WifiScanner {
    private static final WifiScanner instance = new WifiScanner();
    /**
     * Volatile so getWifiList on another thread sees the list the receiver stored; null until the
     * first read and after a failed one.
     */
    private volatile List<ScanResult> results;
    /**
     * Guarded by this object's lock in startScan and stop, so the receiver is registered at most
     * once and unregistered only if registered.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                readResults(context);
            }
        }
    };

    public static WifiScanner getInstance() {
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void startScan(String reason) {
        Context context = GeekManager.getInstance().context;
        if (context == null) {
            return;
        }
        // Registration comes before the scan request so the broadcast for this scan already has a
        // listener.
        synchronized (this) {
            if (!receiverRegistered) {
                context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                receiverRegistered = true;
            }
        }
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A null manager or a refused request logs false; exceptions are logged, not thrown.
            boolean started = manager != null && manager.startScan();
            SdkLog.logMessage("wifi startScan " + reason + " : " + started);
        } catch (Exception e) {
            SdkLog.logMessage("wifi startScan " + reason + " : " + e);
        }
    }

    public synchronized void stop() {
        Context context = GeekManager.getInstance().context;
        // Without a context the receiver cannot be unregistered, so the flag stays true; cached
        // results are kept either way.
        if (receiverRegistered && context != null) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @SuppressLint("MissingPermission")
    private void readResults(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                results = manager.getScanResults();
                // Set only after a successful read, so it marks when results last arrived, not
                // when a scan was requested.
                WifiSceneManager.getInstance().lastUploadTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            // A failed read drops the cache, so the next getWifiList tries reading again.
            results = null;
        }
    }

    /**
     * The latest results; with maxAge above 0 only those seen within maxAge ms.
     */
    public List<ScanSample> getWifiList(long maxAge) {
        // With no cache, or no receiver to refresh it, the list is read straight from WifiManager
        // on each call.
        if (results == null || !receiverRegistered) {
            Context context = GeekManager.getInstance().context;
            if (context != null) {
                readResults(context);
            }
        }
        List<ScanResult> current = results;
        List<ScanSample> list = new ArrayList<>();
        if (current == null) {
            return list;
        }
        long now = SystemClock.elapsedRealtime();
        for (ScanResult result : current) {
            // ScanResult.timestamp is microseconds since boot; dividing by 1000 puts it on the
            // elapsedRealtime millisecond clock. Example: now 100000 ms, timestamp 95000000 gives
            // age 5000, dropped with maxAge 3000, kept with maxAge 0.
            if (maxAge > 0 && now - result.timestamp / 1000L > maxAge) {
                continue;
            }
            int width = Build.VERSION.SDK_INT >= 23 ? result.channelWidth : 0;
            list.add(new ScanSample(result.SSID, result.BSSID, result.frequency, result.level, width, result.timestamp));
        }
        return list;
    }

    public static String stripQuotes(String ssid) {
        // Only a value that both starts and ends with a quote loses them, so "Cafe" becomes Cafe;
        // a lone quote, an unquoted name or null comes back as is.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The connected access point, or null when Wi-Fi is not connected.
     */
    public JSONObject buildWifiJson() {
        Context context = GeekManager.getInstance().context;
        if (context == null || !isWifiConnected()) {
            return null;
        }
        try {
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (info == null) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put("ssid", stripQuotes(info.getSSID()));
            json.put("bssid", info.getBSSID());
            json.put("rssi", info.getRssi());
            json.put("frequency", info.getFrequency());
            json.put("linkSpeed", info.getLinkSpeed());
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    public boolean isWifiConnected() {
        Context context = GeekManager.getInstance().context;
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // Being connected is not enough: the active network must also be of Wi-Fi type.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the scan holds an access point of the pair list (same ssid and bssid).
     */
    public boolean matchesApPairList(List<ScanSample> pairList, List<ScanSample> scanList) {
        if (pairList == null || scanList == null) {
            return false;
        }
        for (ScanSample pair : pairList) {
            for (ScanSample s : scanList) {
                // Bssids match ignoring case; ssids compare after quote stripping, and
                // String.valueOf turns a null ssid into the text null. Null entries never match.
                if (pair != null && s != null && pair.bssid != null && pair.bssid.equalsIgnoreCase(s.bssid)
                        && stripQuotes(String.valueOf(pair.ssid)).equals(stripQuotes(String.valueOf(s.ssid)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when more than half of the base samples' access points (by bssid) are in the scan.
     */
    public boolean hasSameApOverLimit(List<ScanSample> baseSamples, List<ScanSample> scanList) {
        if (baseSamples == null || baseSamples.isEmpty() || scanList == null) {
            return false;
        }
        int same = 0;
        for (ScanSample base : baseSamples) {
            for (ScanSample s : scanList) {
                if (base != null && s != null && base.bssid != null && base.bssid.equalsIgnoreCase(s.bssid)) {
                    same++;
                    // Each base sample counts at most once, however many scan entries share its
                    // bssid; duplicated base entries each count.
                    break;
                }
            }
        }
        // Strictly more than half: with 4 base samples, 2 matches give 4 > 4, false, while 3 give
        // 6 > 4, true.
        return same * 2 > baseSamples.size();
    }
}
