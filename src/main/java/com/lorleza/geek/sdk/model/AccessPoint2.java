package com.lorleza.geek.sdk.model;

import java.util.Objects;

public final class AccessPoint2 {
    public String ssid;
    public String bssid;
    public String password;
    public String poiId;
    public long lastUsedAt;
    public long createdAt;
    public boolean autoConnect;

    public AccessPoint2(String ssid, String bssid, boolean autoConnect) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.autoConnect = autoConnect;
    }

    /**
     * Equal by ssid alone, ignoring bssid, password and timestamps. A null ssid hashes to 31
     * through Objects.hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AccessPoint2 other = (AccessPoint2) obj;
        return Objects.equals(ssid, other.ssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid);
    }
}
