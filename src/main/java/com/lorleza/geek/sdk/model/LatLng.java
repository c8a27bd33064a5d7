/*
 * Public latitude/longitude holder with an optional POI id and a validity flag set by the caller;
 * toString prints every field except valid.
 */
package com.lorleza.geek.sdk.model;

/**
 * 纬度、经度信息
 */
public final class LatLng {
    /**
     * 纬度
     */
    public double latitude;

    /**
     * 经度
     */
    public double longitude;

    /**
     * POI标识ID
     */
    public String poiId;

    /**
     * 是否有效的数据
     */
    public boolean valid;

    public LatLng() {}

    /**
     * Latitude comes first here, the reverse of the GeoPoint constructor.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LatLng{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", poiId='" + poiId + '\'' +
                '}';
    }
}
