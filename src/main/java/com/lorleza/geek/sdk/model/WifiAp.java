/*
 * One scanned Wi-Fi access point whose identity is its bssid alone. equals and hashCode ignore
 * ssid, rssi, caps and hidden, so the same AP seen at different signal strengths counts as equal.
 */
package com.lorleza.geek.sdk.model;

import java.util.Objects;

/**
 * Wifi Access Point
 */
public final class WifiAp {
    /**
     * The first argument, cap, is stored in caps; the remaining arguments map to the fields of the
     * same names.
     */
    public WifiAp(String cap, String ssid, String bssid, int rssi, boolean hidden) {
        this.rssi = rssi;
        this.ssid = ssid;
        this.hidden = hidden;
        this.bssid = bssid;
        this.caps = cap;
    }

    /**
     * 设备广播的名称
     */
    public String ssid;

    /**
     * AP可以接收的信号强度
     */
    public int rssi;

    /**
     * AP集合的基本服务集标识
     */
    public String bssid;

    /**
     * 加密方式
     */
    public String caps;

    /**
     * 是否隐藏的网络
     */
    public boolean hidden;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WifiAp wifiAp = (WifiAp) o;
        // Needs a non-null bssid on this instance; the other object's bssid may be null.
        return bssid.equals(wifiAp.bssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bssid);
    }

    @Override
    public String toString() {
        // Prints the ssid under the label id and leaves out caps and hidden.
        return "id = " + ssid + ", bssid = " + bssid + " --- rssi = " + rssi;
    }
}
