/*
 * Stores AP records for the BaseUploader flow through one lazily created instance. Batches go to
 * the database through DatabaseUtil under the item's progress. The stored id, version and diff
 * version live in Prefs under fixed keys with the progress appended. A full resource purges
 * existing AP rows in prepare, and finish and fail purge more rows after the base bookkeeping.
 * getStoredTime returns the AP row count, which decideUpdates reads to choose between the full and
 * diff lists.
 */
package com.lorleza.geek.sdk.b.upload.impl;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.b.model.scan.ApInfo;
import com.lorleza.geek.sdk.b.upload.BaseUploader;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import java.util.List;

public class ApUploader extends BaseUploader<ApInfo> {

	/**
	 * volatile so that the unlocked first check in getInstance sees a fully built instance.
	 */
	private static volatile ApUploader instance = null;

	public static ApUploader getInstance() {
		if (instance == null) {
			synchronized (ApUploader.class) {
				if (instance == null) {
					instance = new ApUploader();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain one.
	 */
	private ApUploader() {
	}

	@Override
	public final void prepare(ResourceItem resourceItem) {
		// Replaces the base counter reset rather than calling super; a switch on a null
		// resourceType throws NullPointerException, so the item and its type must be set.
		switch (resourceItem.resourceType) {
		// A full list replaces the AP rows for this progress, so they are purged before any batch
		// is saved; a diff list adds to the existing rows.
		case AP_FULL:
			// For full sync
			DatabaseUtil.purgeApType(resourceItem.progress);
			break;
		case AP_DIFF:
			// do nothing here
			break;
		default:
			break;
		}
	}

	@Override
	public final void recordUploaded(List<ApInfo> fullArr, List<ApInfo> diffArr, ResourceItem resourceItem) {
		super.recordUploaded(fullArr, diffArr, resourceItem);
	}

	@Override
	public final void finish(ResourceItem resourceItem) {
		if (resourceItem == null) {
			return;
		}
		// Base bookkeeping runs first, so purgeApBackupType comes only after the store, version
		// and cache updates.
		super.finish(resourceItem);

		SdkLog.logResourceFormatted(R.string.geek_sdk_log_1002, new Object[]{resourceItem.resourceType.label});
		DatabaseUtil.purgeApBackupType(resourceItem.progress);
	}

	@Override
	public final void fail(ResourceItem resourceItem) {
		if (resourceItem == null || resourceItem.resourceType == null) {
			return;
		}
		// After the base reset and event, both purges run for the item's progress whatever its
		// type, so unlike prepare, a failed AP_DIFF also calls purgeApType.
		super.fail(resourceItem);

		SdkLog.logResourceFormatted(R.string.geek_sdk_log_1031, new Object[]{resourceItem.resourceType.label});
		DatabaseUtil.purgeApType(resourceItem.progress);

		SdkLog.logResourceFormatted(R.string.geek_sdk_log_1002, new Object[]{resourceItem.resourceType.label});
		DatabaseUtil.purgeApBackupType(resourceItem.progress);
	}

	@Override
	public final boolean saveBatch(List<ApInfo> list, int progress) {
		// The returned flag decides whether recordUploaded counts the batch or throws.
		return DatabaseUtil.insertApEntries(list, progress);
	}

	@Override
	public final void clearStore(int progress) {
		// Stores the given progress as an int under one fixed key; the base fail passes 0.
		Prefs.putInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", progress);
	}

	@Override
	public final String getStoredId(int progress) {
		// Default "0" when nothing is stored, which matches a retryCount of 0 in decideUpdates.
		return Prefs.getString(GeekManager.getInstance().context, "sd3247232343936213649504046453053-16_" + progress, "0");
	}

	@Override
	public final void setStoredId(int progress, int id) {
		Prefs.putString(GeekManager.getInstance().context, "sd3247232343936213649504046453053-16_" + progress, String.valueOf(id));
	}

	@Override
	public final String getStoredVersion(int progress) {
		// Default "" when nothing is stored; the diff version uses a separate key with a _diff_
		// infix.
		return Prefs.getString(GeekManager.getInstance().context, "sd3247332513224645513645511235-12_" + progress, "");
	}

	@Override
	public final void setStoredVersion(int progress, String version) {
		Prefs.putString(GeekManager.getInstance().context, "sd3247332513224645513645511235-12_" + progress, version);
	}

	@Override
	public final String getStoredDiffVersion(int progress) {
		return Prefs.getString(GeekManager.getInstance().context, "sd3247332513224645513645511235-12_diff_" + progress, "");
	}

	@Override
	public final void setStoredDiffVersion(int progress, String version) {
		Prefs.putString(GeekManager.getInstance().context, "sd3247332513224645513645511235-12_diff_" + progress, version);
	}

	@Override
	public final long getStoredTime(int progress) {
		// Number of AP rows saved under this progress; above 0 makes decideUpdates choose the diff
		// list.
		return DatabaseUtil.countApType(progress);
	}
}
