/*
 * Identifies an access point by ssid and bssid together, carrying a poi, a label and a scanned
 * flag that start null, null and false.
 */
package com.lorleza.geek.sdk.model;

public final class WifiIdentity {
    public String ssid;
    public String bssid;
    public String poi;
    public String label;
    public boolean scanned = false;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        WifiIdentity other = (WifiIdentity) obj;
        // Both ssid and bssid must match, with null equal only to null; poi, label and scanned are
        // ignored.
        if (!(ssid != null ? ssid.equals(other.ssid) : other.ssid == null)) return false;
        return bssid != null ? bssid.equals(other.bssid) : other.bssid == null;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with the multiplier 31, so it agrees with equals.
        int hash = ssid != null ? ssid.hashCode() : 0;
        return 31 * hash + (bssid != null ? bssid.hashCode() : 0);
    }

    @Override
    public String toString() {
        return " ssid : " + ssid + " bssid : " + bssid + " poi : " + poi;
    }
}
