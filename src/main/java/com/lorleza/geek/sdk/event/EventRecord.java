/*
 * Plain data holder for one SDK event: its type, optional message and extra, timestamps, the two
 * sequence numbers, the composed record id and linked record ids.
 */
package com.lorleza.geek.sdk.event;

import org.json.JSONArray;

public final class EventRecord {
    int eventType; // 事件类型
    public String message; // 消息
    public String tag;
    public String recordId = "0-0-0-0"; // 记录Id,服务器时间-事件类型-事件序列号-全局序列号
    public long timestamp = -1; // 发生时间戳
    long serverTimestamp; // 服务器时间戳
    public boolean pending;
    public long startTime; // 全局序列号
    public long endTime; // 事件序列号
    public JSONArray relevantList; // 相关记录Id
    public String extra;
}
