/*
 * Saves a downloaded resource into local storage and tracks which resource version is already
 * applied, leaving the storage itself to subclasses through the abstract methods keyed by
 * progress. assignIds fills in missing progress values, and decideUpdates then sets each item's
 * updatePolicy from its list's first item. Saving runs prepare, then recordUploaded once per
 * batch, then finish on success or fail on failure. finish stores the item's retryCount and tag,
 * and fail resets them; decideUpdates reads those values back to skip resources already applied.
 * The count and uploadedCount fields are per instance and are logged by finish.
 */
package com.lorleza.geek.sdk.b.upload;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.b.model.BaseModel;
import com.lorleza.geek.sdk.b.type.DataFormat;
import com.lorleza.geek.sdk.b.type.UpdateAction;
import com.lorleza.geek.sdk.b.type.UploadType;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.location.ApCacheManager;
import com.lorleza.geek.sdk.location.WifiIdentityStore;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传基类，处理上传中的更新参数以及异常信息记录
 *
 * @param <T> 上传数据
 */
public abstract class BaseUploader<T extends BaseModel> {

    /**
     * Logged by finish next to uploadedCount; the base prepare sets it to 0.
     */
    protected int count;

    //实际上传的数量
    protected int uploadedCount;

    /**
     * Base reset of both counters before a resource's batches are recorded; an override that does
     * not call super keeps the previous totals.
     */
    public void prepare(ResourceItem item) {
        count = 0;
        uploadedCount = 0;
    }

    /**
     * A non-empty full list is saved, otherwise the diff list; a failed save ends in an exception.
     * Null or empty lists on both sides do nothing.
     */
    public void recordUploaded(List<T> fullArr, List<T> diffArr, ResourceItem resourceItem) {
        // Any Throwable from saveBatch, including the Exception built below, is rethrown through
        // sneakyThrow, so callers get it unchanged and undeclared; resourceItem is read only when
        // a list is non-empty.
        try {
            if (fullArr != null && !fullArr.isEmpty()) {
                // Example: a full list of 3 that saves while a diff list of 5 is also given adds 3
                // to uploadedCount and ignores the diff list; the total keeps growing across calls
                // until the base prepare resets it.
                if (saveBatch(fullArr, resourceItem.progress)) {
                    uploadedCount += fullArr.size();
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_1004, new Object[]{resourceItem.resourceType.label, fullArr.size()});
                } else {
                    // A false return from saveBatch becomes an exception whose message is
                    // formatted from progress and the type label.
                    throw new Exception(
                            DeviceInfo.getStringOrError(R.string.geek_sdk_log_1005, new Object[]{resourceItem.progress, resourceItem.resourceType.label})
                    );
                }
            } else if (diffArr != null && !diffArr.isEmpty()) {
                if (saveBatch(diffArr, resourceItem.progress)) {
                    uploadedCount += diffArr.size();
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_1004, new Object[]{resourceItem.resourceType.label, diffArr.size()});
                } else {
                    throw new Exception(
                            DeviceInfo.getStringOrError(R.string.geek_sdk_log_1005, new Object[]{resourceItem.progress, resourceItem.resourceType.label})
                    );
                }
            }
        } catch (Throwable e) {
            // sneakyThrow always throws, so this throw only ends the path for the compiler.
            throw sneakyThrow(e);
        }
    }

    public void finish(ResourceItem resourceItem) {
        // A null item ends the method before any store or cache change.
        if (resourceItem == null) return;

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1006, new Object[]{resourceItem.resourceType.label, count, uploadedCount});

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1008, new Object[]{resourceItem.resourceType.label, resourceItem.progress});
        // The stored id written next holds retryCount, and decideUpdates compares it: a later item
        // with the same retryCount gets DO_NOT_UPDATE.
        clearStore(resourceItem.progress);

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1009, new Object[]{resourceItem.resourceType.label, resourceItem.retryCount});
        //保存ID
        setStoredId(resourceItem.progress, resourceItem.retryCount);

        // AP_FULL and CELL_FULL write the full version. The diff types write the diff version.
        if (UploadType.AP_FULL == resourceItem.resourceType || UploadType.CELL_FULL == resourceItem.resourceType) {
            // A null or empty tag is stored as ""; decideUpdates matches the next item's tag
            // against this value to choose ONLY_UPDATE_VERSION.
            String tag =  (!TextUtils.isEmpty(resourceItem.tag)) ? resourceItem.tag : "";
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1010, new Object[]{resourceItem.resourceType.label, tag});
            setStoredVersion(resourceItem.progress, tag);
        } else {
            // Every other type, AP_DIFF, CELL_DIFF or UNKNOWN, writes the diff version.
            String tag =  (!TextUtils.isEmpty(resourceItem.tag)) ? resourceItem.tag : "";
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1010, new Object[]{resourceItem.resourceType.label, tag});
            //diff包，保存diff版本号
            setStoredDiffVersion(resourceItem.progress, tag);
        }

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1011, new Object[]{resourceItem.resourceType.label});
        // Flushed only after all store writes above; the WifiIdentityStore expiry reset comes
        // last.
        BackupFiles.flush();

        //重新刷新Cache
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1012, new Object[]{resourceItem.resourceType.label});
        WifiIdentityStore.InstanceHolder.getInstance().resetExpiry();
    }

    public void fail(ResourceItem resourceItem) {
        // Unlike finish, a null resourceType also returns early, since its label is logged next.
        if (resourceItem == null || resourceItem.resourceType == null) return;

        SdkLog.logResourceFormatted(R.string.geek_sdk_log_1007, new Object[]{resourceItem.resourceType.label});

        try {
            // The event is sent only when EVENT_SWITCH equals "open"; a JSONException is printed
            // and swallowed, so the store reset below still runs.
            if ("open".equals(Constants.EVENT_SWITCH)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(Constants.KEY_EVENT_CODE, BaseGeekCallback.GET_SCENE_RESULT_FAIL_TO_DOWNLOAD_DATA_TYPE_TWO);
                GeekManager.getInstance().onEvent(102, jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //清空store中存放的信息
        clearStore(0);
        // After this reset, decideUpdates for the same progress matches a version only for an
        // empty tag and the id only for a retryCount of 0.
        setStoredId(resourceItem.progress, 0);
        setStoredVersion(resourceItem.progress, "");
        setStoredDiffVersion(resourceItem.progress, "");

        //重新刷新Cache
        WifiIdentityStore.InstanceHolder.getInstance().resetExpiry();
    }

    /**
     * Writes one batch under the given progress; false makes recordUploaded throw.
     */
    public abstract boolean saveBatch(List<T> list, int progress);

    /**
     * Called by finish with the item's progress and by fail with 0.
     */
    public abstract void clearStore(int progress);

    /**
     * Stored id, version and diff version are strings keyed by progress: finish and fail write
     * them, and decideUpdates reads them for its skip checks.
     */
    public abstract String getStoredId(int progress);

    public abstract void setStoredId(int progress, int id);

    public abstract String getStoredVersion(int progress);

    public abstract void setStoredVersion(int progress, String version);

    public abstract String getStoredDiffVersion(int progress);

    public abstract void setStoredDiffVersion(int progress, String version);

    /**
     * decideUpdates treats a value above 0 for the diff item's progress as existing local data and
     * then prefers the diff list.
     */
    public abstract long getStoredTime(int progress);

    /**
     * Items already holding a non-zero progress keep it; decideUpdates later sets DO_NOT_UPDATE on
     * a list whose first progress differs from DeviceInfo.currentCode().
     */
    public static void assignIds(List<ResourceItem> resourceList) {
        if (resourceList == null) return;
        for (ResourceItem resourceItem : resourceList) {
            if (resourceItem != null && resourceItem.progress == 0) {
                resourceItem.progress = DeviceInfo.currentCode();
            }
        }
    }

    /**
     * Sets updatePolicy on every item of both lists by looking only at each list's first item;
     * each later step may overwrite an earlier one, so the last matching rule wins.
     */
    public final void decideUpdates(List<ResourceItem> fullList,
                                    List<ResourceItem> diffList) {
        // check full list
        if ((fullList == null || fullList.isEmpty() || (fullList.get(0) == null || fullList.get(0).status == DataFormat.BIN)) &&
                (diffList == null || diffList.isEmpty() || (diffList.get(0) == null || diffList.get(0).status == DataFormat.BIN))) {
            // update will depend on diffList or fullList
        } else {
            // Reached when either list has a non-null first item whose status is not BIN, such as
            // JSON or UNKNOWN: both lists stay at DO_NOT_UPDATE and no later check runs.
            setUpdateAction(fullList, UpdateAction.DO_NOT_UPDATE);
            setUpdateAction(diffList, UpdateAction.DO_NOT_UPDATE);
            return;
        }

        // Example: if the diff list's first progress already has 12 stored rows (getStoredTime
        // returns 12), the diff list is chosen; with 0 rows, or no diff item, the full list is
        // chosen.
        boolean hasDiffData = (diffList != null && diffList.size() > 0
                && diffList.get(0) != null && getStoredTime(diffList.get(0).progress) > 0);
        if (hasDiffData) {
            setUpdateAction(fullList, UpdateAction.DO_NOT_UPDATE);
            setUpdateAction(diffList, UpdateAction.UPDATE);
        } else {
            setUpdateAction(fullList, UpdateAction.UPDATE);
            setUpdateAction(diffList, UpdateAction.DO_NOT_UPDATE);
        }

        // check version
        final int currentProgress = DeviceInfo.currentCode();
        ResourceItem fullFirst;
        // The three checks run in this order, so a matching tag sets ONLY_UPDATE_VERSION over the
        // choice above, even DO_NOT_UPDATE, and a differing progress or an equal retryCount
        // afterwards turns it back into DO_NOT_UPDATE.
        if (fullList != null && !fullList.isEmpty() && (fullFirst = fullList.get(0)) != null) {
            // Stored values are read under the current code, not under fullFirst.progress; the two
            // differ only when the progress check below already sets DO_NOT_UPDATE.
            String storedVersion = getStoredVersion(currentProgress);
            if (TextUtils.equals(storedVersion, fullFirst.tag)) {
                AuxLog.logResource(R.string.geek_sdk_log_243);
                setUpdateAction(fullList, UpdateAction.ONLY_UPDATE_VERSION);
            }
            if (fullFirst.progress != currentProgress) {
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_255, fullFirst.progress, currentProgress);
                setUpdateAction(fullList, UpdateAction.DO_NOT_UPDATE);
            }

            String fullRetryId = String.valueOf(fullFirst.retryCount);
            String storedRetryId = getStoredId(currentProgress);
            // With nothing stored, both subclasses return "0", so a retryCount of 0 matches and
            // the list gets DO_NOT_UPDATE.
            if (fullRetryId.equals(storedRetryId)) {
                AuxLog.logResource(R.string.geek_sdk_log_258);
                setUpdateAction(fullList, UpdateAction.DO_NOT_UPDATE);
            }
        }
        // check diff_version
        ResourceItem diffFirst;
        // Same three checks for the diff list, against the diff version but the same stored id
        // that the full list uses.
        if (diffList != null && !diffList.isEmpty() && (diffFirst = diffList.get(0)) != null) {
            String storedVersion = getStoredDiffVersion(currentProgress);
            if (TextUtils.equals(storedVersion, diffFirst.tag)) {
                AuxLog.logResource(R.string.geek_sdk_log_243);
                setUpdateAction(diffList, UpdateAction.ONLY_UPDATE_VERSION);
            }
            if (diffFirst.progress != currentProgress) {
                AuxLog.logResourceFormatted(R.string.geek_sdk_log_255, diffFirst.progress, currentProgress);
                setUpdateAction(diffList, UpdateAction.DO_NOT_UPDATE);
            }

            String diffRetryId = String.valueOf(diffFirst.retryCount);
            String storedRetryId = getStoredId(currentProgress);
            if (diffRetryId.equals(storedRetryId)) {
                AuxLog.logResource(R.string.geek_sdk_log_258);
                setUpdateAction(diffList, UpdateAction.DO_NOT_UPDATE);
            }
        }

        //ap bin 文件延迟下载时，本次不更新
        boolean binDownloading = false;
        // Only an AP_FULL BIN first item still set to UPDATE after the checks above goes to
        // ApCacheManager; if the delayed download starts and returns true, the full list becomes
        // DO_NOT_UPDATE.
        if (fullList != null && !fullList.isEmpty()
                && fullList.get(0) != null
                && fullList.get(0).status == DataFormat.BIN
                && fullList.get(0).resourceType.label == UploadType.AP_FULL.label
                && fullList.get(0).updatePolicy == UpdateAction.UPDATE) {
            binDownloading = ApCacheManager.getInstance().startDelayDownload(fullList);
            if (binDownloading) {
                setUpdateAction(fullList, UpdateAction.DO_NOT_UPDATE);
            }
        }

        if (fullList != null && !fullList.isEmpty() && fullList.get(0) != null) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1013, new Object[]{fullList.get(0).resourceType.label, fullList.get(0).updatePolicy.label});
        }
        if (diffList != null && !diffList.isEmpty() && diffList.get(0) != null) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_1013, new Object[]{diffList.get(0).resourceType.label, diffList.get(0).updatePolicy.label});
        }
    }

    /**
     * Overwrites the policy of every non-null item; a null list is ignored.
     */
    private static void setUpdateAction(List<ResourceItem> resourceList, UpdateAction updateAction) {
        if (resourceList == null) return;
        for (ResourceItem resourceItem : resourceList) {
            if (resourceItem != null) {
                resourceItem.updatePolicy = updateAction;
            }
        }
    }

    // 不声明受检异常，直接重新抛出
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased, so the original Throwable, checked or not, is
        // thrown as is; the RuntimeException return type only lets callers write throw.
        throw (E) thrown;
    }
}
