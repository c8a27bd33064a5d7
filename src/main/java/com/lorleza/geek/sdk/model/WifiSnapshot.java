/*
 * Plain holder for one access point's bssid, ssid, capabilities string and signal level.
 */
package com.lorleza.geek.sdk.model;

public final class WifiSnapshot {
    public String bssid;
    public String ssid;
    public String capabilities;
    public int level;
}
