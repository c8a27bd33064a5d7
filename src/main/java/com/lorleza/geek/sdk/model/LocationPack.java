/*
 * Groups one scan's Wi-Fi, cell and neighbour JSON arrays with a key and a timestamp. Equality and
 * hashing use only the timestamp, so in sets and maps, two packs with the same timestamp count as
 * one, whatever their arrays or key.
 */
package com.lorleza.geek.sdk.model;

import org.json.JSONArray;

/**
 * 扫描统计信息
 */
public final class LocationPack {
    /**
     * 时间戳
     */
    public long timestamp;

    /**
     * wifi数组
     */
    public JSONArray wifiArray;

    /**
     * 基站数组
     */
    public JSONArray cellArray;

    /**
     * 网络信息数组
     */
    public JSONArray neighbourArray;

    /**
     * Key
     */
    public String key;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationPack that = (LocationPack) o;
        return timestamp == that.timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same result as Long.hashCode.
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
