package com.lorleza.geek.sdk.model;

/**
 * 附近的 POI
 */
public final class NearPoi {
    /**
     * 信号等级
     */
    public int wifiLevel;

    /**
     * 名称
     */
    public String poiName;

    /**
     * POI id
     */
    public String poiId;
}
