package com.lorleza.geek.sdk.model;

/**
 * 网络信息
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
