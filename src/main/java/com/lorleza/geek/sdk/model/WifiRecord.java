package com.lorleza.geek.sdk.model;

/**
 * One Wi-Fi access point of a scan or of a cached AP group.
 */
public final class WifiRecord {
    public String ssid;
    public String bssid;
    public int level;
    public int channel;
    public int bandwidth;
    public long timestamp;
}
