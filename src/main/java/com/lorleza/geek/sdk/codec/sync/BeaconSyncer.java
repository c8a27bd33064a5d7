/*
 * Keeps the beacon table for one device code in step with the server. sync compares the first item
 * with the version and tag stored in Prefs, then either records the item at once or parks it in
 * pendingItem and fetches asynchronously with this object as callback. onRecordUpdated applies the
 * reply as a full replacement or a diff, then saveItem writes version and tag and ScanCache is
 * emptied so later score lookups read the new rows. One instance, held by Holder, owns the shared
 * fields.
 */
package com.lorleza.geek.sdk.codec.sync;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.e.a.cache.ScanCache;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.database.RecordCallback;
import com.lorleza.geek.sdk.location.CrashHandler;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.payload.ApCacheParser;
import com.lorleza.geek.sdk.payload.CacheUtils;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconSyncer implements RecordCallback {
    /**
     * Unlike the tag keys, a code of 0 is used as given, so resetVersion(0) writes a key ending in
     * "_0" while clearKeys(0) clears the current code's tags.
     */
    public static String versionKey(int code) {
        return new StringBuilder("sd4033363234464523234393621364950404645_").append(code).toString();
    }

    /**
     * A code of 0 stands for the current code; any other value keeps its own key, so each code has
     * its own full tag.
     */
    private static String fullTagKey(int code) {
        if (code == 0) {
            code = DeviceInfo.currentCode();
        }
        return new StringBuilder("sd40333632344645332513224645513645511235-12_").append(code).toString();
    }

    private static String diffTagKey(int code) {
        if (code == 0) {
            code = DeviceInfo.currentCode();
        }
        return new StringBuilder("sd40333632344645332513224645513645511235-12-diff_").append(code).toString();
    }

    /**
     * Hashes every entry of each group's "list" array and deletes the rows stored under those hashes.
     */
    private static boolean deleteListedEntries(JSONArray groups, int code) {
        // Groups that are not objects, or that lack a list, add nothing; all hashes go to a single
        // delete call.
        List<ContentValues> rows = new ArrayList<>();
        int groupCount = groups.length();

        for (int i = 0; i < groupCount; ++i) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null) {
                JSONArray entries = group.optJSONArray(Constants.KEY_LIST);
                if (entries != null) {
                    int entryCount = entries.length();

                    for (int j = 0; j < entryCount; ++j) {
                        String entry = entries.optString(j).toLowerCase();
                        ContentValues row = new ContentValues();
                        row.put("sd333632344645", DeviceInfo.md5Hex(entry));
                        rows.add(row);
                    }
                }
            }
        }

        return DatabaseUtil.deleteBeaconValues(rows, code);
    }

    /**
     * Expects an object with up to three arrays: entries to delete, records to add and records to
     * update. A missing or empty array counts as done, so "{}" yields true; malformed JSON or any
     * throw is reported and gives false.
     */
    private static boolean applyDiff(String data, int code) {
        boolean success = false;

        try {
            JSONObject json = new JSONObject(data);
            boolean keysDeleted = true;
            JSONArray tagArray = json.optJSONArray(ApCacheParser.cacheTag);
            if (tagArray != null && tagArray.length() != 0) {
                keysDeleted = deleteListedEntries(tagArray, code);
            }

            boolean addedSaved = true;
            JSONArray addedArray = json.optJSONArray(ApCacheParser.cacheSeparator);
            if (addedArray != null && addedArray.length() != 0) {
                addedSaved = DatabaseUtil.insertBluetoothRecords(addedArray, code, "\u589e\u91cf");
            }

            boolean updatedSaved = true;
            JSONArray updatedArray = json.optJSONArray(ApCacheParser.cacheVersion);
            if (updatedArray != null && updatedArray.length() != 0) {
                // Updated groups are deleted by hash first and then inserted again; the delete
                // stands left of && so it runs even when the earlier delete failed.
                keysDeleted = deleteListedEntries(updatedArray, code) && keysDeleted;
                updatedSaved = DatabaseUtil.insertBluetoothRecords(updatedArray, code, "\u66f4\u65b0");
            }

            success = keysDeleted && addedSaved && updatedSaved;
        } catch (Throwable e) {
            CrashHandler.getInstance().reportException(e);
        }

        return success;
    }

    private static boolean applyFull(String data, int code) {
        boolean success = false;
        JSONArray records = null;

        try {
            records = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A parse error or an empty array returns false and leaves the table as it was; otherwise
        // all rows of this code are purged first, so a failed insert leaves the code with none.
        if (records != null && records.length() > 0) {
            DatabaseUtil.purgeBeaconType(code);
            success = DatabaseUtil.insertBluetoothRecords(records, code, "\u5168\u91cf");
        }

        return success;
    }

    @Override
    public final void onRecordUpdated(boolean loaded, String data, boolean full, int code, int extra) {
        try {
            if (loaded) {
                boolean saved;
                if (full) {
                    saved = applyFull(data, code);
                } else {
                    saved = applyDiff(data, code);
                }

                if (saved) {
                    DatabaseUtil.purgeBeaconBackupType(code);
                    BackupFiles.write(new StringBuilder("sd3336323446452323439365404336_").append(code).toString(), "");
                    saveItem(this.pendingItem, full);
                    ScanCache.Holder.getInstance().clear();
                }
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_796, new Object[]{Constants.PRIMARY_SYNC_NAME, Log.getStackTraceString(e)});
            return;
        } finally {
            // Runs on every path, so each reply consumes pendingItem once and a later reply finds
            // null, which saveItem ignores.
            this.pendingItem = null;
        }
    }

    private BeaconSyncer() {
    }

    /**
     * items must hold at least one item; only the first is used. Example: progress 0 with current
     * code 7 stamps the item with 7; a later call when the current code is 8 logs and stops.
     */
    public final void sync(List<ResourceItem> items, boolean full) {
        ResourceItem item = items.get(0);
        int code = DeviceInfo.currentCode();
        if (item.progress == 0) {
            item.progress = code;
            Logger.logResource(R.string.geek_sdk_log_799, Constants.PRIMARY_SYNC_NAME);
        } else if (item.progress != code) {
            Logger.logResource(R.string.geek_sdk_log_798, Constants.PRIMARY_SYNC_NAME);
            return;
        }

        Context context = GeekManager.getInstance().context;
        // Stops when the stored version equals retryCount as text; with nothing stored the default
        // is "0", so an item with retryCount 0 stops here too.
        this.lastVersion = Prefs.getString(context, versionKey(code), "0");
        if (TextUtils.equals(this.lastVersion, String.valueOf(item.retryCount))) {
            Logger.logResource(R.string.geek_sdk_log_797, Constants.PRIMARY_SYNC_NAME);
            return;
        }

        String storedTag;
        if (full) {
            storedTag = Prefs.getString(context, fullTagKey(code), "");
        } else {
            storedTag = Prefs.getString(context, diffTagKey(code), "");
        }

        // Equal tags mean no fetch is made; only the version and tag are written.
        if (TextUtils.equals(storedTag, item.tag)) {
            Logger.logResource(R.string.geek_sdk_log_802, Constants.PRIMARY_SYNC_NAME);
            saveItem(item, full);
        } else {
            // Set before the fetch so the callback knows which item to record; a second sync
            // before the reply replaces it.
            this.pendingItem = item;
            Logger.logResource(R.string.geek_sdk_log_801, Constants.PRIMARY_SYNC_NAME);
            CacheUtils.fetchCacheDataAsync(5015, item, this, full, code);
        }

    }

    /**
     * Writes under item.progress, the code sync stamped on the item, not the current code; a null
     * or empty tag is stored as an empty string.
     */
    private void saveItem(ResourceItem item, boolean full) {
        if (item != null) {
            int code = item.progress;
            Context context = GeekManager.getInstance().context;
            this.lastVersion = String.valueOf(item.retryCount);
            Prefs.putString(context, versionKey(code), this.lastVersion);
            String tag = item.tag;
            if (full) {
                if (TextUtils.isEmpty(tag)) {
                    tag = "";
                }

                Prefs.putString(context, fullTagKey(code), tag);
            } else {
                if (TextUtils.isEmpty(tag)) {
                    tag = "";
                }

                Prefs.putString(context, diffTagKey(code), tag);
            }
        }

    }

    public static void clearKeys(int code) {
        Context context = GeekManager.getInstance().context;
        Prefs.putString(context, fullTagKey(code), "");
        Prefs.putString(context, diffTagKey(code), "");
    }

    /**
     * Writing "0" lets any item whose retryCount is not 0 pass the version check again.
     */
    public static void resetVersion(int code) {
        String key = versionKey(code);
        Prefs.putString(GeekManager.getInstance().context, key, "0");
    }

    public String lastVersion;
    public ResourceItem pendingItem;

    public static final class Holder {
        private static final BeaconSyncer INSTANCE = new BeaconSyncer((byte) 0);

        public static BeaconSyncer getInstance() {
            return INSTANCE;
        }
    }

    BeaconSyncer(byte marker) {
        this();
    }
}
