/*
 * Reads the active network and, when Wi-Fi is connected, the current access point into a fixed
 * seven-slot string array. Anything unavailable keeps its default. A missing context or any
 * exception returns the array as filled so far.
 */
package com.lorleza.geek.sdk.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The current network as seven strings: active network type (-1 none), Wi-Fi RSSI, then the
 * connected access point's ssid, bssid, IPv4 address, link speed and frequency ("" when Wi-Fi is
 * not connected).
 */
public final class NetworkSnapshot {

    @SuppressLint("MissingPermission")
    public static String[] collect(boolean autoCollect) {
        // Defaults: type -1 for no connected network, RSSI "0", and empty strings for the Wi-Fi
        // fields.
        String[] values = {"-1", "0", "", "", "", "", ""};
        Context context = GeekManager.getInstance().context;
        if (context == null) {
            return values;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            // The type is set only for a connected network, so a network that exists but is not
            // connected leaves -1.
            if (network != null && network.isConnected()) {
                values[0] = String.valueOf(network.getType());
            }
            // Wi-Fi details are filled only when WifiScanner reports Wi-Fi connected. The type in
            // slot 0 may still name another network.
            if (!WifiScanner.getInstance().isWifiConnected()) {
                return values;
            }
            WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (info != null) {
                int ip = info.getIpAddress();
                values[1] = String.valueOf(info.getRssi());
                values[2] = WifiScanner.stripQuotes(info.getSSID());
                values[3] = info.getBSSID();
                // getIpAddress packs the IPv4 address lowest byte first, so the low byte is the
                // first octet. For example, 0x0101A8C0 gives 192.168.1.1.
                values[4] = (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
                values[5] = String.valueOf(info.getLinkSpeed());
                values[6] = String.valueOf(info.getFrequency());
            }
        } catch (Exception e) {
            // A failure partway leaves the earlier slots filled and the rest at their defaults.
            return values;
        }
        return values;
    }
}
