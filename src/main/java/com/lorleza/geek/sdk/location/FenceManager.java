/*
 * Keeps geofence data for the current device slot in step with the server and tests locations
 * against fence polygons. requestFenceData decides whether an item's fence data is already stored;
 * if not, it fetches it asynchronously, and onRecordUpdated parses the reply into the database
 * before applyFence records what was applied. The singleton shares three pieces of state:
 * requesting, pendingFence and savedFenceKey, which mirrors a per-slot preference. The static
 * geometry helpers decide enter and leave matches from point-in-polygon tests, edge distances and
 * buffers chosen by category, high-speed-rail configuration or defaults, and some feed the
 * distance into LocationTracker.
 */
package com.lorleza.geek.sdk.location;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.database.RecordCallback;
import com.lorleza.geek.sdk.model.GeoPoint;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.payload.CacheUtils;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.FenceBufferUtil;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.PolygonUtil;
import com.lorleza.geek.sdk.thread.Prefs;
import com.lorleza.geek.sdk.thread.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FenceManager implements RecordCallback {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed object
     * published by another thread.
     */
    private static volatile FenceManager instance = null;

    /**
     * True from the moment requestFenceData starts an asynchronous fetch until onRecordUpdated
     * finishes, in its finally block, or release runs.
     */
    volatile boolean requesting = false;

    /**
     * Decimal string of the retryCount of the last applied item, loaded from preferences per slot
     * with default "0"; requestFenceData compares against it to skip items already applied.
     */
    private String savedFenceKey;

    /**
     * Item waiting for the fetch callback; onRecordUpdated applies it on success and always clears
     * it afterwards.
     */
    public ResourceItem pendingFence;

    /**
     * Field names read from the incremental payload object by parseFences and storeFenceIds.
     */
    public final static String KEY_FENCE_IDS = StringDecoder.unscrambleString(new byte[]{});

    public final static String KEY_TIME_RANGES = StringDecoder.unscrambleString(new byte[]{});

    public final static String KEY_FENCE_OBJECTS = StringDecoder.unscrambleString(new byte[]{});

    /**
     * Double-checked locking: only the first caller, or the first after release, takes the lock
     * and builds the instance.
     */
    public static FenceManager getInstance() {
        if (null == instance) {
            synchronized (FenceManager.class) {
                if (null == instance) {
                    instance = new FenceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts with the saved key of whatever slot DeviceInfo reports now, so a fresh instance after
     * release remembers what was already applied.
     */
    public FenceManager() {
        savedFenceKey = Prefs.getString(GeekManager.getInstance().context, FenceManager.intToKey(DeviceInfo.currentCode()), "0");
    }


    /**
     * Reloads savedFenceKey for the given slot, used when the active slot changes without
     * rebuilding the singleton.
     */
    public final void refreshFence(int slot) {
        SdkLog.logResource(R.string.geek_sdk_log_668);
        savedFenceKey = Prefs.getString(GeekManager.getInstance().context, FenceManager.intToKey(slot), "0");
    }

    /**
     * Only the first list element is used, so an empty list throws IndexOutOfBoundsException.
     */
    public final void requestFenceData(List<ResourceItem> resourceItems, boolean fullSync) {
        ResourceItem internalItem = resourceItems.get(0);
        int slot = DeviceInfo.currentCode();
        // A progress of zero means the item has not been tied to a slot yet, so it is stamped with
        // the current slot; an item stamped for another slot is dropped, which keeps data for one
        // slot from being stored under another.
        if (internalItem.progress == 0) {
            AuxLog.logResourceFormatted(R.string.geek_sdk_log_688, slot);
            internalItem.progress = slot;
        } else {
            if (internalItem.progress != slot) {
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_689, internalItem.progress, slot);
                return;
            }
        }

        // A non-zero retryCount equal to the saved key means this version was already applied for
        // the slot; for example retryCount 7 with savedFenceKey "7" returns at once.
        if (0 != internalItem.retryCount) {
            if (TextUtils.equals(savedFenceKey, String.valueOf(internalItem.retryCount))) {
                AuxLog.logResource(R.string.geek_sdk_log_690);
                return;
            }
        }
        // fullSync picks which stored tag is compared: a matching tag means the data is on hand
        // and only the bookkeeping in applyFence is needed, while a different or empty tag
        // triggers a download.
        String key = fullSync ? toKey(slot) : toAltKey(slot);
        String tag = Prefs.getString(GeekManager.getInstance().context, key, "");
        if (TextUtils.equals(tag, internalItem.tag)) {
            AuxLog.logResource(R.string.geek_sdk_log_387);
            applyFence(internalItem, fullSync);
        } else {
            // pendingFence must be set before the fetch starts because the callback reads it to
            // know which item to apply; request code 5013 and this object as RecordCallback route
            // the reply to onRecordUpdated.
            pendingFence = internalItem;
            requesting = true;
            CacheUtils.fetchCacheDataAsync(5013, internalItem, this, fullSync, slot);
        }

    }

    public static int currentSlot() {
        return DeviceInfo.currentCode();
    }

    /**
     * Turns a slot into the preference key that holds savedFenceKey for that slot.
     */
    public static String intToKey(int slot) {
        return String.valueOf(slot);
    }

    private static String toKey(int slot) {
        return String.valueOf(slot);
    }

    private static String toAltKey(int slot) {
        return String.valueOf(slot);
    }

    /**
     * Blanks the stored tags for the slot, so the next requestFenceData compares against an empty
     * string and downloads again unless the item's tag is also empty.
     */
    public static void clearFenceStorage(int slot) {
        Context context = GeekManager.getInstance().context;
        Prefs.putString(context, toKey(slot), "");
        Prefs.putString(context, toAltKey(slot), "");
    }

    /**
     * Writes "0", the same default the constructor uses, so no retryCount compares equal except
     * one whose string is "0", and retryCount 0 skips that check anyway.
     */
    public static void resetFenceState(int slot) {
        String key = intToKey(slot);
        Prefs.putString(GeekManager.getInstance().context, key, "0");
    }

    /**
     * True when the database holds at least one polygon for the given name.
     */
    public static boolean hasFence(String name) {
        List fence = DatabaseUtil.queryPolygons(name);
        if (!fence.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public final void onRecordUpdated(boolean result, String payload, boolean fullSync, int slot, int scanType) {
        try {
            if (result) {
                boolean fenceParsed = false;
                // A full sync also records the slot in a fixed preference before parsing, as
                // applyFence does later.
                if (fullSync) {
                    Prefs.putInt(GeekManager.getInstance().context, "sd34405156835", slot);
                    fenceParsed = parseFenceJson(payload, slot, "");
                } else {
                    fenceParsed = parseFences(payload, slot);
                }
                // Only after a successful parse are the backup-type index rows for the slot purged
                // and the boundary backup file emptied, so a bad reply leaves the previous backup
                // in place.
                if (fenceParsed) {
                    SdkLog.logResource(R.string.geek_sdk_log_694);
                    DatabaseUtil.purgePointsIndexBackupType(slot);
                    String backupPath = BackupFiles.boundaryBackupPath(slot);
                    BackupFiles.write(backupPath, "");
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_695, new Object[]{backupPath});
                    SdkLog.logResource(R.string.geek_sdk_log_696);
                    // Must run before the finally block clears pendingFence; if the fetch was
                    // issued before a release, pendingFence may be null and applyFence then does
                    // nothing.
                    this.applyFence(pendingFence, fullSync);
                    AuxLog.logResource(R.string.geek_sdk_log_268);
                } else {
                    SdkLog.logResource(R.string.geek_sdk_log_697);
                }
            } else {
                AuxLog.logResource(R.string.geek_sdk_log_670);
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        } finally {
            // Runs on success, failure and exception alike, so a failed fetch never leaves
            // requesting stuck at true.
            this.requesting = false;
            pendingFence = null;
        }
    }

    /**
     * Records the applied item: the slot in a fixed preference, retryCount as savedFenceKey in
     * memory and per slot, and the item's tag under the key chosen by fullSync, with a null or
     * empty tag stored as an empty string. BackupFiles.flush runs last, after all writes.
     */
    private void applyFence(ResourceItem resourceItem, boolean fullSync) {
        if (null == resourceItem) {
            return;
        }
        int slot = resourceItem.progress;
        Context context = GeekManager.getInstance().context;
        Prefs.putInt(context, "sd34405156835", slot);
        savedFenceKey = String.valueOf(resourceItem.retryCount);
        Prefs.putString(context, FenceManager.intToKey(slot), savedFenceKey);
        String key = TextUtils.isEmpty(resourceItem.tag) ? "" : resourceItem.tag;
        String preferenceKey = fullSync ? FenceManager.toKey(slot) : FenceManager.toAltKey(slot);
        Prefs.putString(context, preferenceKey, key);
        BackupFiles.flush();
    }


    /**
     * Full-sync parser: an empty payload, an empty array or malformed JSON gives false; an empty
     * array returns false without purging, so existing boundaries survive. A non-empty array first
     * purges the slot's boundaries and then reports whether insertBoundaries succeeded.
     */
    public static boolean parseFenceJson(String payload, int slot, String extra) {
        if (TextUtils.isEmpty(payload)) {
            return false;
        }
        boolean result = false;
        try {
            JSONArray jsonArray = new JSONArray(payload);
            if (jsonArray.length() > 0) {
                DatabaseUtil.purgePointsIndexType(slot);
                result = DatabaseUtil.insertBoundaries(jsonArray, slot, extra);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects distinct non-empty ids from both the id list and the id field of each fence object,
     * then removes the POI and the tag row for each one. Dedup uses List.contains, so an id listed
     * in both arrays is cleaned only once, at quadratic cost in the id count.
     */
    private static void storeFenceIds(JSONObject json) {
        // 先收集所有的场景id（去重）
        List<String> fenceIds = new ArrayList();
        JSONArray jsonArray = json.optJSONArray(KEY_FENCE_IDS);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String id = jsonArray.optString(i);
                if (!TextUtils.isEmpty(id)) {
                    if (!fenceIds.contains(id)) {
                        fenceIds.add(id);
                    }
                }
            }
        }

        // fenceId in fence objects list
        jsonArray = json.optJSONArray(KEY_FENCE_OBJECTS);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    String id = obj.optString(Constants.KEY_FENCE_ID);
                    if (!TextUtils.isEmpty(id)) {
                        if (!fenceIds.contains(id)) {
                            fenceIds.add(id);
                        }
                    }
                }
            }
        }

        // 根据上面的场景id列表清理对应的数据
        for (String id : fenceIds) {
            if (!TextUtils.isEmpty(id)) {
                SceneManager.getInstance().removePoi(id);
                com.lorleza.geek.sdk.database.DatabaseUtil.deleteTagByName(id);
            }
        }
    }

    /**
     * Incremental parser with three optional sections; an absent or empty section counts as
     * success, so a payload with no sections returns true.
     */
    private static boolean parseFences(String payload, int slot) {
        if (TextUtils.isEmpty(payload)) {
            return false;
        }
        boolean insertOk = false;
        try {
            JSONObject json = new JSONObject(payload);
            JSONArray jsonArray;
            // fenceId list
            boolean insertOkFenceIdList = true;
            jsonArray = json.optJSONArray(KEY_FENCE_IDS);
            if (jsonArray != null && jsonArray.length() != 0) {
                insertOkFenceIdList = saveFences(jsonArray, slot);
            }

            // time range list
            boolean insertOkTimeRangeList = true;
            jsonArray = json.optJSONArray(KEY_TIME_RANGES);
            if (jsonArray != null && jsonArray.length() != 0) {
                insertOkTimeRangeList = DatabaseUtil.insertBoundaries(jsonArray, slot, "");
            }

            // fence object list：其中的fenceId也按fenceId list保存
            boolean insertOkFenceObjectList = true;
            // Each fence object's id is parsed as a long before being saved with the id list; a
            // missing or non-numeric id throws NumberFormatException, and a non-object element
            // throws NullPointerException, and the outer catch then makes the whole result false.
            jsonArray = json.optJSONArray(KEY_FENCE_OBJECTS);
            if (jsonArray != null && jsonArray.length() != 0) {
                JSONArray fenceIds = new JSONArray();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    fenceIds.put(Long.parseLong(obj.optString(Constants.KEY_FENCE_ID)));
                }

                // This reassigns insertOkFenceIdList, so when objects are present the result of
                // the earlier id-list save no longer counts.
                insertOkFenceIdList = saveFences(fenceIds, slot);
                insertOkFenceObjectList = DatabaseUtil.insertBoundaries(jsonArray, slot, "");
            }
            // Stale scene data for the ids is cleaned whenever either id saving or object
            // insertion succeeded, even if the overall result is false.
            if (insertOkFenceIdList || insertOkFenceObjectList) {
                storeFenceIds(json);
            }
            // All three sections must succeed for the caller to purge backups and apply the fence.
            insertOk = insertOkFenceIdList && insertOkTimeRangeList && insertOkFenceObjectList;
        } catch (Throwable e) {
            CrashHandler.getInstance().reportException(e);
        }
        return insertOk;
    }

    /**
     * Clears requesting and drops the singleton under the same lock getInstance uses; a later
     * getInstance builds a new instance that reloads savedFenceKey from preferences.
     */
    public static void release() {
        synchronized (FenceManager.class) {
            if (null != instance) {
                instance.requesting = false;
                instance = null;
            }
        }
    }

    /**
     * Builds one ContentValues row per element, holding the element's string form passed through
     * encryptXor together with the slot, and passes the batch to DatabaseUtil; a null or empty
     * array is treated as success without touching the database.
     */
    private static boolean saveFences(JSONArray fence, int slot) {
        if (fence == null || fence.length() == 0) {
            return true;
        }
        List fenceValues = new ArrayList();
        for (int i = 0; i < fence.length(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("", CryptoUtils.encryptXor(String.valueOf(fence.opt(i))));
            cv.put("", slot);

            fenceValues.add(cv);
        }
        return DatabaseUtil.deletePointsIndexValues(fenceValues, slot);
    }

    /**
     * Returns false as soon as the point is inside any polygon, after giving LocationTracker the
     * offset edge distance, and true for the first outside polygon whose offset distance lies in
     * (50, 500]. Example: an edge distance of 230 with an offset of 30 gives 200, which is in
     * range, so true.
     */
    public static boolean isInNationalFence(LatLng point, List<List<LatLng>> fencePolygons) {
        try {
            if (!fencePolygons.isEmpty()) {
                for (int i = 0; i < fencePolygons.size(); i++) {
                    List<LatLng> fenceList = fencePolygons.get(i);
                    if (isPointInPolygon(point, fenceList)) {

                        float nationalFenceBufferDistance = LocationTracker.getInstance().minDistanceToFence(point.latitude, point.longitude, fenceList, null) - Config.distanceOffset;
                        LocationTracker.getInstance().recordSpeed(nationalFenceBufferDistance);
                        LocationTracker.getInstance().defaultAccuracy = nationalFenceBufferDistance;
                        return false;
                    } else {

                        // An empty polygon stops the scan with false, so polygons after it are
                        // never checked.
                        if (fenceList == null || fenceList.isEmpty()) {
                            return false;
                        }
                        float nationalFenceBufferDistance = LocationTracker.getInstance().minDistanceToFence(point.latitude, point.longitude, fenceList, null) - Config.distanceOffset;

                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_669, new Object[]{nationalFenceBufferDistance});
                        if (nationalFenceBufferDistance > 50 && nationalFenceBufferDistance <= 500) {
                            return true;
                        }

                    }
                }
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
        return false;
    }

    public static double getFenceBuffer(double longitude, double latitude) {
        return DatabaseUtil.computeDistanceScore(new LatLng(latitude, longitude), null);
    }

    public static double getFenceBuffer(double longitude, double latitude, String scene) {
        return DatabaseUtil.computeDistanceScore(new LatLng(latitude, longitude), scene);
    }

    /**
     * Returns a configured buffer only when the user is riding high-speed rail, the scene is not
     * already matched and the categories contain SceneManager's countK; otherwise 0. The buffer is
     * the third element of Config.nationalBufferJson, so "[100,200,300]" yields 300, and an array
     * shorter than three or bad JSON yields 0.
     */
    public static int getNationalBuffer(JSONArray categories, String scene) {
        try {
            //不在高铁上或已匹配当前场景时返回0
            if(!SceneManager.getInstance().isHighSpeedRailRiding()||SceneManager.getInstance().isMatchedScene(scene)){
                return 0;
            }
            if(categories==null || categories.length()==0){
                return 0;
            }
            boolean isHighRailRiding=false;
            int length=categories.length();
            for(int i=0;i<length;i++){
                int category=categories.optInt(i);
                if(category==SceneManager.getInstance().countK){
                    isHighRailRiding=true;
                    break;
                }
            }
            if(!isHighRailRiding){
                return 0;
            }
            //高铁类型使用配置中的buffer
            if (!TextUtils.isEmpty(Config.nationalBufferJson)) {
                JSONArray jsonArray=new JSONArray(Config.nationalBufferJson);
                if(jsonArray.length()>=3){
                    return jsonArray.optInt(2);
                }
            }

        } catch (Exception e) {
            new StringBuilder("getNationalBuffer : ").append(e.toString());
        }
        return 0;
    }

    /**
     * A point inside any polygon matches at once; otherwise it matches when its edge distance is
     * below the category buffer, or below Config.defaultEnterBuffer when no category buffer
     * applies. A distance of -1 means it could not be computed, and that polygon is skipped.
     */
    public static boolean isInsideEnterFence(LatLng point, List<List<LatLng>> fencePolygons, final List<Integer> categories) {
        try {
            if (!fencePolygons.isEmpty()) {
                for (int i = 0; i < fencePolygons.size(); i++) {
                    List<LatLng> fenceList = fencePolygons.get(i);
                    if (isPointInPolygon(point, fenceList)) {
                        return true;
                    } else {

                        float distance = getInstance().minDistanceToEdges(point.latitude, point.longitude, fenceList);
                        if (distance != -1) {
                            Integer fenceBufferByCategory = FenceBufferUtil.findBufferByCategory(categories);
                            SdkLog.logMessage("fence buffer for category is " + fenceBufferByCategory);
                            SdkLog.logMessage("fence buffer for enter is " + Config.defaultEnterBuffer);
                            boolean isRangeValid;

                            if (fenceBufferByCategory == null) {
                                isRangeValid = distance < Config.defaultEnterBuffer;
                            } else {
                                isRangeValid = distance < fenceBufferByCategory;
                            }

                            // true就是成功的围栏
                            if (isRangeValid) {
                                SdkLog.logResourceFormatted(R.string.geek_sdk_log_794, new Object[]{point.longitude, point.latitude});
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The buffer is chosen once for all polygons. Inside a polygon, LocationTracker gets the
     * offset edge distance plus the buffer; outside, a match within the buffer gets buffer minus
     * distance. Example: buffer 100, distance 40 records 60.
     */
    public static boolean isInsideLeaveFence(LatLng point, List<List<LatLng>> fencePolygons, final List<Integer> categories) {
        try {
            if (!fencePolygons.isEmpty()) {
                Integer fenceBufferByCategory = FenceBufferUtil.findBufferByCategory(categories);
                SdkLog.logMessage("fence buffer for category is " + fenceBufferByCategory);
                SdkLog.logMessage("fence buffer for leave is " + Config.defaultLeaveBuffer);
                long buffer;
                if (fenceBufferByCategory == null) {
                    buffer = Config.defaultLeaveBuffer;
                } else {
                    buffer = fenceBufferByCategory;
                }

                for (int i = 0; i < fencePolygons.size(); i++) {
                    List<LatLng> fenceList = fencePolygons.get(i);
                    if (isPointInPolygon(point, fenceList)) {
                        float distance = LocationTracker.getInstance().minDistanceToFence(point.latitude, point.longitude, fenceList, categories) - Config.distanceOffset;
                        LocationTracker.getInstance().recordSpeed(distance + buffer);
                        LocationTracker.getInstance().defaultAccuracy = distance + buffer;
                        return true;
                    } else {

                        // As in isInNationalFence, an empty polygon ends the scan with false.
                        if (fenceList == null || fenceList.isEmpty()) {
                            return false;
                        }
                        float distance = LocationTracker.getInstance().minDistanceToFence(point.latitude, point.longitude, fenceList, categories) - Config.distanceOffset;

                        boolean isRangeValid = distance < buffer;

                        // true就是成功的围栏
                        if (isRangeValid) {
                            // 离开场景的误差添加上真实的误差值
                            LocationTracker.getInstance().recordSpeed(buffer - distance);
                            LocationTracker.getInstance().defaultAccuracy = buffer - distance;
                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_364, new Object[]{buffer});
                            return true;
                        }
                    }
                }

            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }

        return false;
    }

    /**
     * Ray casting with longitude as x and latitude as y: each edge that straddles the point's
     * latitude and crosses east of it flips the flag, and an odd count means inside. A point equal
     * to a vertex, or lying on an edge at the computed crossing, counts as inside. Example: square
     * (0,0),(0,2),(2,2),(2,0) as (lat,lon) and point (1,1); only edge (0,2)-(2,2) crosses, at
     * longitude 2 > 1, so the result is true.
     */
    public static boolean isPointInPolygon(LatLng point, List<LatLng> pointPolygon) {

        if (pointPolygon == null || pointPolygon.isEmpty()) {
            return false;
        }

        int i = 0;
        // j trails i by one vertex and starts at the last vertex, so the closing edge from last to
        // first is tested too.
        int j = pointPolygon.size() - 1;
        boolean flag = false;

        for (; i < pointPolygon.size(); ++i) {

            if (point.longitude == pointPolygon.get(i).longitude && point.latitude == pointPolygon.get(i).latitude
                    || point.longitude == pointPolygon.get(j).longitude
                    && point.latitude == pointPolygon.get(j).latitude) {
                return true;
            }

            // Edges lying wholly west of the point are skipped. The half-open latitude test (< on
            // one end, >= on the other) counts a vertex shared by two edges only once.
            if (!((pointPolygon.get(i).longitude < point.longitude) && (pointPolygon.get(j).longitude < point.longitude))
                    && ((pointPolygon.get(i).latitude < point.latitude
                    && pointPolygon.get(j).latitude >= point.latitude)
                    || (pointPolygon.get(i).latitude >= point.latitude
                    && pointPolygon.get(j).latitude < point.latitude))) {

                // Longitude where the edge meets the horizontal line through the point; the
                // straddle test above guarantees the two latitudes differ, so the division is
                // never by zero.
                double longitude = pointPolygon.get(i).longitude + (point.latitude - pointPolygon.get(i).latitude) * (pointPolygon.get(j).longitude - pointPolygon.get(i).longitude) / (pointPolygon.get(j).latitude - pointPolygon.get(i).latitude);

                if (longitude == point.longitude) {
                    return true;
                }

                if (longitude > point.longitude) {
                    flag = !flag;
                }
            }
            j = i;
        }

        return flag;
    }


    /**
     * Smallest distance from the point to any edge of the closed polygon via
     * GeoPoint.distanceToSegment, or -1 when it cannot be computed: non-finite coordinates, an
     * empty list, or any exception such as a null list.
     */
    public static float minDistanceToEdges(double latitude, double longitude, List<LatLng> points) {

        double distance = -1;

        try {
            // 入参经度或者纬度可能为-inf、NaN，需要过滤掉
            if (Double.isInfinite(latitude) || Double.isNaN(latitude)
                    || Double.isInfinite(longitude) || Double.isNaN(longitude)) {
                return -1;
            }

            GeoPoint internalPoint = new GeoPoint(latitude, longitude);
            int size = points.size();
            for (int i = 0; i < size; ++i) {
                LatLng point1 = points.get(i);
                LatLng point2 = (i == size - 1) ? points.get(0) : points.get(i + 1);

                // 顶点经纬度为无穷大或NaN时直接返回-1
                if (Double.isInfinite(point1.latitude) || Double.isNaN(point1.latitude)
                        || Double.isInfinite(point1.longitude) || Double.isNaN(point1.longitude)) {
                    return -1;
                }
                if (Double.isInfinite(point2.latitude) || Double.isNaN(point2.latitude)
                        || Double.isInfinite(point2.longitude) || Double.isNaN(point2.longitude)) {
                    return -1;
                }

                final GeoPoint q1 = new GeoPoint(point1.latitude, point1.longitude);
                final GeoPoint q2 = new GeoPoint(point2.latitude, point2.longitude);
                final double v = internalPoint.distanceToSegment(q1, q2);
                // The first edge seeds the minimum so that the -1 starting value is never taken as
                // a real distance.
                if (i == 0) {
                    distance = v;
                }
                if (v < distance) {
                    distance = v;
                }
            }
        } catch (Throwable e) {
            return -1;
        }
        return (float) distance;

    }

    /**
     * Database point matcher for entering: the buffer is the category buffer, else a non-zero
     * high-speed-rail buffer, else Config.defaultEnterBuffer, and the point matches when
     * PolygonUtil's distance is below it. Example: no category buffer, a rail buffer of 300 and a
     * distance of 250 give true.
     */
    static final class FenceEnterMatcher implements DatabaseUtil.PointMatcher<Boolean> {
        final FenceManager fenceManager;

        FenceEnterMatcher(FenceManager fenceManager) {
            this.fenceManager = fenceManager;
        }

        @Override
        public final Boolean match(double latitude, double longitude, List<LatLng> list, JSONArray bufferStringsList, String scene) {
            Integer fenceBufferByCategory = FenceBufferUtil.findBufferByCategoryArray(bufferStringsList);

            SdkLog.logMessage(new StringBuilder("fence buffer for enter is ").append(Config.defaultEnterBuffer).append(" , getFenceBufferByCategory : ").append(fenceBufferByCategory).toString());
            long buffer;
            if (fenceBufferByCategory == null) {
                long nationalBuffer = FenceManager.getNationalBuffer(bufferStringsList, scene);
                if (nationalBuffer != 0) {
                    buffer = nationalBuffer;
                } else {
                    buffer = Config.defaultEnterBuffer;
                }
            } else {
                buffer = fenceBufferByCategory;
            }
            float fenceBufferDistance = PolygonUtil.distanceToPolygon(latitude, longitude, list);

            // -1 from PolygonUtil means no distance was available, so there is no match.
            if (fenceBufferDistance != -1.0F) {
                SdkLog.logMessage(new StringBuilder().append("nationalBuffer distance ").append(fenceBufferDistance).toString());
                boolean entered = fenceBufferDistance < buffer;
                if (entered) {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_794, new Object[]{longitude, latitude});
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Applies the same buffer order and distance test as FenceEnterMatcher and differs only in its
     * log lines.
     */
    static final class NationalEnterMatcher implements DatabaseUtil.PointMatcher<Boolean> {
        final FenceManager fenceManager;

        NationalEnterMatcher(FenceManager fenceManager) {
            this.fenceManager = fenceManager;
        }

        @Override
        public final Boolean match(double latitude, double longitude, List<LatLng> list, JSONArray bufferStringsList, String scene) {
            Integer fenceBufferByCategory = FenceBufferUtil.findBufferByCategoryArray(bufferStringsList);

            SdkLog.logMessage(new StringBuilder().append("2fence buffer for enter is ").append(Config.defaultEnterBuffer).append(" , getFenceBufferByCategory : ").append(fenceBufferByCategory).toString());
            long buffer;
            if (fenceBufferByCategory == null) {
                long nationalBuffer = FenceManager.getNationalBuffer(bufferStringsList, scene);
                if (nationalBuffer != 0) {
                    buffer = nationalBuffer;
                } else {
                    buffer = Config.defaultEnterBuffer;
                }
            } else {
                buffer = fenceBufferByCategory;
            }
            float distance = PolygonUtil.distanceToPolygon(latitude, longitude, list);
            if (distance != -1.0F) {
                SdkLog.logMessage(new StringBuilder().append("2nationalBuffer distance ").append(distance).toString());
                final boolean isInCorrectEnterGps = distance < buffer;
                if (isInCorrectEnterGps) {
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_794, new Object[]{longitude, latitude});
                    return true;
                }

            }

            return false;
        }
    }
}
