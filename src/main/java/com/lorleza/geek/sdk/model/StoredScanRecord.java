/*
 * Mutable row holder with no behaviour. Values such as speed, accuracy and the times are kept as
 * strings, while sensorType, signalLevel and eventCount are ints.
 */
package com.lorleza.geek.sdk.model;

import org.json.JSONArray;

/**
 * One scan result row as DatabaseUtil stores and updates it. Text values of "0" count as absent.
 */
public final class StoredScanRecord {
    /**
     * The row's access points as a JSON array; null until assigned.
     */
    public JSONArray apArray;
    public String cityCode;
    public String districtCode;
    public String timestamp;
    public String deviceId;
    public String version;
    public boolean isSampled;
    public boolean isMoving;
    public boolean isEnabled;
    public String speed;
    public String accuracy;
    public String extra;
    public int sensorType;
    public int signalLevel;
    public String tagName;
    public String category;
    public String key;
    public String deviceName;
    public String level;
    public String source;
    public String label;
    public String ratio;
    public String groupName;
    public String groupNum;
    public String ratioKey;
    public String location;
    public String eventType;
    public int eventCount;
    public String expireTime;
    public String updateTime;
}
