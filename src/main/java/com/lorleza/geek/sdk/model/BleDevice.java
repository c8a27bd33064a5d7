/*
 * Holds one sighted device's name, address and signal level, plus first-seen and last-seen times
 * that the constructor leaves at 0. Identity rests only on bssid, so repeated sightings of one
 * address collapse in sets and maps, and toString labels the output "Bluetooth".
 */
package com.lorleza.geek.sdk.model;

public final class BleDevice {
    public String ssid;
    public String bssid;
    public int level;
    public long firstSeen;
    public long lastSeen;

    public BleDevice(String ssid, String bssid, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        BleDevice other = (BleDevice) obj;
        // Only bssid decides equality, with two null bssids counting as equal, so a changed ssid
        // or level still compares equal; hashCode uses the same field to stay consistent.
        return bssid != null ? bssid.equals(other.bssid) : other.bssid == null;
    }

    @Override
    public int hashCode() {
        return bssid != null ? bssid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Bluetooth{" +
                "ssid='" + ssid + '\'' +
                ", bssid='" + bssid + '\'' +
                ", level=" + level +
                '}';
    }
}
