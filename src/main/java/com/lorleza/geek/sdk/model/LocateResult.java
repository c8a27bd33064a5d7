/*
 * Public holder for a locate response: request id, region and city strings, plus a LocateDetail
 * with nearby scan batches, an integer region code, an address and a name.
 */
package com.lorleza.geek.sdk.model;

import java.util.List;

/**
 * 定位结果信息
 */
public final class LocateResult {
    /**
     * 定位详情
     */
    public LocateDetail detail;

    /**
     * 定位实体的所在地区
     */
    public String region;

    /**
     * 定位地址的地区码
     */
    public String city;

    /**
     * 定位请求的ID
     */
    public String requestId;

    public static final class LocateDetail {
        /**
         * 定位数据
         */
        public List<ScanBatch> nearbyAps;

        /**
         * 行政区划代码
         */
        public int code;

        /**
         * 地址信息
         */
        public String address;

        /**
         * 中文行政区划
         */
        public String name;
    }
}
