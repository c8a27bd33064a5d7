/*
 * Stores cell entries for the BaseUploader flow through one lazily created instance, keeping the
 * stored id, version and diff version in Prefs under fixed keys with the progress appended.
 * Batches go to the database through DatabaseUtil, and getStoredTime returns the cell row count
 * that decideUpdates uses to pick the full or diff list. A CELL_FULL resource purges existing rows
 * in prepare; finish purges backup rows and then calls CellManager.updateAssistState, while fail
 * purges both main and backup rows. Unlike ApUploader, it keeps no store to clear and sums diff
 * entry counts in cellCount, which finish logs.
 */
package com.lorleza.geek.sdk.b.upload.impl;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.b.model.scan.CellLocationEntry;
import com.lorleza.geek.sdk.b.upload.BaseUploader;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.location.CellManager;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import java.util.List;

public class CellUploader extends BaseUploader<CellLocationEntry> {

	private static volatile CellUploader instance = null;

	/**
	 * Double-checked locking on the class; volatile on instance makes the unlocked first check see
	 * a fully built object.
	 */
	public static CellUploader getInstance() {
		if (instance == null) {
			synchronized (CellUploader.class) {
				if (instance == null) {
					instance = new CellUploader();
				}
			}
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain one.
	 */
	private CellUploader() {
	}

	/**
	 * Running total of diff entries handed to recordUploaded across all items over the singleton's
	 * life, counted before saving; finish logs it.
	 */
	private int cellCount = 0;

	@Override
	public final void prepare(ResourceItem resourceItem) {
		// Replaces the base counter reset; CELL_FULL purges cell rows for its progress before
		// batches are saved, while other types keep them, and a null resourceType throws
		// NullPointerException in the switch.
		switch (resourceItem.resourceType) {
		case CELL_FULL:
			// For full sync
			DatabaseUtil.purgeCellType(resourceItem.progress);
			break;
		case CELL_DIFF:
			break;
		default:
			break;
		}
	}

	@Override
	public final void recordUploaded(List<CellLocationEntry> fullArr, List<CellLocationEntry> diffArr, ResourceItem resourceItem) {
		// diffArr may be null beside a full list. It is counted before saving, so failed batches
		// are included.
		cellCount += diffArr != null ? diffArr.size() : 0;
		// The base method still prefers a non-empty full list: with 4 full and 2 diff entries,
		// cellCount grows by 2 but only the 4 are saved.
		super.recordUploaded(fullArr, diffArr, resourceItem);
	}

	@Override
	public final void finish(ResourceItem resourceItem) {
		if (resourceItem == null) {
			return;
		}
		// Logged before the base work, so the total covers every batch recorded so far, saved or
		// not.
		SdkLog.logMessage("自定义   cell count = " + cellCount);
		super.finish(resourceItem);

		SdkLog.logResourceFormatted(R.string.geek_sdk_log_1002, new Object[]{resourceItem.resourceType.label});
		DatabaseUtil.purgeCellBackupType(resourceItem.progress);

		// Called last, after the store, version, cache and database updates above.
		CellManager.getInstance().updateAssistState();
	}

	@Override
	public final void fail(ResourceItem resourceItem) {
		if (resourceItem == null || resourceItem.resourceType == null) {
			return;
		}
		// Same order as ApUploader: base reset and event first, then purgeCellType and
		// purgeCellBackupType for the progress.
		super.fail(resourceItem);

		SdkLog.logResourceFormatted(R.string.geek_sdk_log_1031, new Object[]{resourceItem.resourceType.label});
		DatabaseUtil.purgeCellType(resourceItem.progress);

		SdkLog.logResourceFormatted(R.string.geek_sdk_log_1002, new Object[]{resourceItem.resourceType.label});
		DatabaseUtil.purgeCellBackupType(resourceItem.progress);
	}

	@Override
	public final boolean saveBatch(List<CellLocationEntry> list, int progress) {
		// false here makes recordUploaded throw after cellCount has already grown.
		return DatabaseUtil.insertCellEntries(list, progress);
	}

	/**
	 * Empty body, so the clearStore calls in finish and fail change nothing for cells.
	 */
	@Override
	public final void clearStore(int progress) {
	}

	@Override
	public final String getStoredId(int progress) {
		// Default "0" when nothing is stored, which matches a retryCount of 0 in decideUpdates.
		return Prefs.getString(GeekManager.getInstance().context, "sd3436434323234393621364950404645_" + progress, "0");
	}

	@Override
	public final void setStoredId(int progress, int id) {
		Prefs.putString(GeekManager.getInstance().context, "sd3436434323234393621364950404645_" + progress, String.valueOf(id));
	}

	@Override
	public final String getStoredVersion(int progress) {
		// Full and diff versions use separate keys; both default to "".
		return Prefs.getString(GeekManager.getInstance().context, "sd4236562364343232343936123-12_" + progress, "");
	}

	@Override
	public final void setStoredVersion(int progress, String version) {
		Prefs.putString(GeekManager.getInstance().context, "sd4236562364343232343936123-12_" + progress, version);
	}

	@Override
	public final String getStoredDiffVersion(int progress) {
		return Prefs.getString(GeekManager.getInstance().context, "sd343643433540373734323439364435-12_diff_" + progress, "");
	}

	@Override
	public final void setStoredDiffVersion(int progress, String version) {
		Prefs.putString(GeekManager.getInstance().context, "sd343643433540373734323439364435-12_diff_" + progress, version);
	}

	@Override
	public final long getStoredTime(int progress) {
		// Cell row count for this progress; above 0 leads decideUpdates to the diff list.
		return DatabaseUtil.countCellType(progress);
	}
}
