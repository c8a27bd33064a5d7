/*
 * Builds numbered event records and stores shop and general events from a background handler. The
 * public report methods post work to handler 1, where the runnable calls buildRecord on the
 * singleton, remembers enter and switch records by shop id, logs the record and inserts it into
 * the database. buildRecord pairs each supported type with its own preference key and log tag.
 * makeEventRecord then increments a global counter and a per-type counter kept in PrefStore and
 * composes the record id from the cached server time, the type and both counters. Before every
 * build, isInitialized lazily loads the context and the server time.
 */
package com.lorleza.geek.sdk.event;

import android.content.Context;
import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.location.CrashHandler;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public final class EventReporter {
    public Context context;
    public String currentShopId;
    /**
     * Cached server time read from preferences; zero means it is not loaded yet, so every build
     * tries the read again until a nonzero value is stored.
     */
    public long serverTime = 0;
    /**
     * Latest enter or switch record per shop id, written on the handler thread and read by
     * buildRecord to fill the relevant list of switch and leave events; this class only adds
     * entries.
     */
    public Map<String, EventRecord> shopRecords = new ConcurrentHashMap<String, EventRecord>();

    /**
     * Private so that the one instance comes from InstanceHolder, which the posted runnable also
     * uses.
     */
    private EventReporter() {
    }

    /**
     * Posts an event with no shop key or extra; negative or unsupported types build null and are
     * dropped.
     */
    public final synchronized void reportEvent(int type) {
        postEvent(type, null, null);
    }

    /**
     * Enter shop is type 5001; the shop id becomes the record's message and eventEnterShopExtra
     * becomes its extra.
     */
    public final synchronized void enterShop(String shopId, String eventEnterShopExtra) {
        postEvent(5001, shopId, eventEnterShopExtra);
    }

    public final synchronized void switchShop(String shopId) {
        postEvent(5002, shopId, null);
    }

    /**
     * Leave shop (5003) links to the shop's remembered enter or switch record when there is one,
     * and otherwise to ids looked up in the database for that shop.
     */
    public final synchronized void leaveShop(String shopId) {
        postEvent(5003, shopId, null);
    }

    /**
     * The build, the shopRecords update and the database insert all run later on handler 1;
     * synchronized here only guards the posting itself.
     */
    private synchronized void postEvent(final int eventType, final String key, final String value) {
        HandlerManager.getInstance().getHandler(1).post(new Runnable() {
            public final void run() {
                // needToSaveDB is true, so both sequence counters are persisted before the record
                // is inserted.
                EventRecord record = InstanceHolder.instance.buildRecord(eventType, key, value, true);
                // Null when the type is negative or unsupported, or when record creation threw.
                if (record != null) {
                    // 进入或切换shop时记录该shop的事件，供离开shop时关联
                    if (!TextUtils.isEmpty(key) && (eventType == 5002 || eventType == 5001)) {
                        EventReporter.this.shopRecords.put(key, record);
                    }
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_787, Integer.valueOf(eventType), record.recordId, record.relevantList, record.message);
                    DatabaseUtil.insertEventRecord(record);
                }
            }
        });
    }

    /**
     * Returns a record without a message; its counters are persisted, but the record itself is not
     * inserted into the database.
     */
    public final synchronized EventRecord getRecord(int type) {
        return buildSimpleRecord(type);
    }

    /**
     * needToSaveDB reaches makeEventRecord only for leave shop (5003); every other type goes
     * through makeRecordWithList, which always persists the counters.
     */
    public final synchronized EventRecord createRecord(int type, String message, boolean needToSaveDB) {
        return buildRecord(type, message, null, needToSaveDB);
    }

    private synchronized EventRecord buildSimpleRecord(int type) {
        return buildRecord(type, null, null, true);
    }

    public final synchronized EventRecord buildRecord(int type, String message, String extra, boolean needToSaveDB) {
        if (type < 0) {
            return null;
        }
        EventRecord eventRecord = null;
        // The result is not checked, so a record is still built when no server time is stored, and
        // its id then starts with 0.
        isInitialized();
        // Types without a case leave eventRecord null.
        switch (type) {
            case 5004:
                eventRecord = makeRecord("sd4936384050513649453364551", 5004, "event register # ");
                break;
            case 5006:
                eventRecord = makeRecord("sd49363446384540573635453364551", 5006, "event recognized # ");
                break;
            case 5007:
                eventRecord = makeRecord("sd3352504045365050453364551", 5007, "event business log # ");
                break;
            case 5005:
                eventRecord = makeRecord("sd34405156453364551", 5005, "event city # ");
                break;
            case 5009:
                eventRecord = makeRecord("sd5054405134392405156453364551", 5009, "event switch city # ");
                break;
            case 5008:
                eventRecord = makeRecord("sd505132515250453364551", 5008, "event status # ");
                break;
            case 5010:
                eventRecord = makeRecord("sd47524343047453364551", 5010, "event pull ap # ");
                break;
            case 5011:
                eventRecord = makeRecord("sd47524343181883453364551", 5011, "event pull ssid # ");
                break;
            case 5012:
                eventRecord = makeRecord("sd475243432364343453364551", 5012, "event pull cell # ");
                break;
            case 5013:
                eventRecord = makeRecord("sd47524343536453436453364551", 5013, "event pull fence # ");
                break;
            case 5014:
                eventRecord = makeRecord("sd4752434314336453364551", 5014, "event pull ble # ");
                break;
            case 5015:
                eventRecord = makeRecord("sd47524343813632344645453364551", 5015, "event pull ibeacon # ");
                break;
            case 5002:
                JSONArray relevantList = null;
                // Links a switch to the record of the shop held in currentShopId, if that shop has
                // a remembered record; otherwise the list stays null.
                if (!(TextUtils.isEmpty(currentShopId) || shopRecords.get(currentShopId) == null)) {
                    relevantList = new JSONArray();
                    relevantList.put(shopRecords.get(currentShopId).recordId);
                }
                eventRecord = makeRecordWithList("sd50544051343918394647453364551", 5002, "event switch shop # ", message, relevantList, null);
                break;
            case 5001:
                eventRecord = makeRecordWithList("sd364551364918394647453364551", 5001, "event enter shop # ", message, null, extra);
                break;
            case 5003:
                relevantList = null;
                if (TextUtils.isEmpty(message)) {
                    relevantList = DatabaseUtil.queryEventsByKey(message);
                } else if (shopRecords.get(message) != null) {
                    relevantList = new JSONArray();
                    relevantList.put(shopRecords.get(message).recordId);
                } else {
                    relevantList = DatabaseUtil.queryEventsByKey(message);
                }
                eventRecord = makeEventRecord("sd433632533618394647453364551", 5003, "event leave shop # ", message, relevantList, null, needToSaveDB);
                break;
            default:
                break;
        }
        return eventRecord;
    }

    private EventRecord makeRecord(String currentKey, int type, String tag) {
        return makeRecordWithList(currentKey, type, tag, null, null, null);
    }

    private EventRecord makeRecordWithList(String currentKey, int type, String tag, String message, JSONArray jsonArray, String extra) {
        return makeEventRecord(currentKey, type, tag, message, jsonArray, extra, true);
    }

    /**
     * Counters are the stored value plus one, and PrefStore defaults to 0, so the first record
     * gets 1 for both. Example: serverTime 1700, type 5004, stored per-type 4 and stored global 9
     * give the id 1700-5004-5-10.
     */
    private EventRecord makeEventRecord(String currentKey, int type, String tag, String message, JSONArray relevantList, String extra, boolean needToSaveDB) {
        EventRecord eventRecord = null;
        try {
            // 全局序列号
            long startId = nextSequence("sd384346333243453364551");
            // When not saving, the counters are read but not written back, so the next saved
            // record reuses the same numbers.
            if (needToSaveDB) {
                PrefStore.putLong(context, "sd384346333243453364551", startId);
            }
            // 当前事件类型的序列号
            long id = nextSequence(currentKey);
            if (needToSaveDB) {
                PrefStore.putLong(context, currentKey, id);
            }
            EventRecord eventRecord2 = new EventRecord();
            eventRecord2.serverTimestamp = serverTime;
            eventRecord2.eventType = type;
            eventRecord2.startTime = startId;
            eventRecord2.endTime = id;
            eventRecord2.timestamp = System.currentTimeMillis();
            eventRecord2.message = message;
            eventRecord2.relevantList = relevantList;
            eventRecord2.extra = extra;
            eventRecord2.recordId = eventRecord2.serverTimestamp + "-" + eventRecord2.eventType + "-" + eventRecord2.endTime + "-" + eventRecord2.startTime;
            eventRecord = eventRecord2;
            SdkLog.logMessage(tag + eventRecord.recordId + (relevantList != null ? ", relevant list # " + relevantList.toString() : ""));
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return eventRecord;
    }

    /**
     * Only reads and adds one; makeEventRecord writes the value back, and the synchronized
     * buildRecord that calls it keeps the read and the write together.
     */
    private long nextSequence(String key) {
        return PrefStore.getLong(context, key) + 1;
    }

    /**
     * True only once a nonzero server time is cached or found in preferences; a cached nonzero
     * value is never read again, so later preference changes are not seen.
     */
    public final boolean isInitialized() {
        if (context == null) {
            context = GeekManager.getInstance().context;
        }
        if (serverTime == 0) {
            serverTime = PrefStore.getLong(context, "serverTime");
        }
        if (serverTime == 0) {
            return false;
        }
        return true;
    }

    /**
     * The instance is created when this holder class is first loaded, which happens on first
     * access to instance.
     */
    public static final class InstanceHolder {
        public static final EventReporter instance = new EventReporter();
    }
}
