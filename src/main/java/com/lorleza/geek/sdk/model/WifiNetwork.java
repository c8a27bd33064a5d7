/*
 * Describes one wifi network with its capabilities, security type, country, operator and signal
 * level. Identity rests on ssid alone.
 */
package com.lorleza.geek.sdk.model;

public final class WifiNetwork {
    public String ssid;
    public String bssid;
    public String capabilities;
    public int securityType;
    public String country;
    public String operator;
    public int level;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        WifiNetwork other = (WifiNetwork) obj;
        // Only ssid is compared, so two access points with the same name and different bssid
        // values are equal and collapse in sets.
        return ssid != null ? ssid.equals(other.ssid) : other.ssid == null;
    }

    @Override
    public int hashCode() {
        return ssid != null ? ssid.hashCode() : 0;
    }
}
