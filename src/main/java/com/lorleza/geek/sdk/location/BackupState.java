/*
 * Keeps a per-code record id in Prefs and applies server record updates to the local cell tables.
 * As a RecordCallback, onRecordUpdated parses the payload either as a ratio summary or as an
 * add/delete list, writes list changes to the database and drops POIs for deleted bssids. On
 * success it purges the backup type, blanks its backup file and persists id and tag through
 * applyConfig. pendingConfig must be set before the callback for anything to be persisted, and
 * running and pendingConfig are cleared after every callback.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.database.RecordCallback;
import com.lorleza.geek.sdk.model.CellEntry;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.payload.ApCacheParser;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import java.util.ArrayList;
import java.util.List;

public class BackupState implements RecordCallback {

	final private Object lock = new Object();

	/**
	 * Last applied id as text; "0" when nothing is stored, and replaced by meta.retryCount in
	 * applyConfig.
	 */
	String currentId;

	ResourceItem pendingConfig;

	private List<String> pendingItems;

	/**
	 * Read by BackupSyncer.hasPendingChanges from other threads, hence volatile; onRecordUpdated
	 * clears it on every exit.
	 */
	volatile boolean running = false;

	private static volatile BackupState instance = null;

	/**
	 * 获取单实例。
	 *
	 * @return 返回单实例
	 */
	public static BackupState getInstance() {
		// Double-checked locking; the volatile field keeps a half-built instance from being seen
		// by another thread.
		if (instance == null) {
			synchronized (BackupState.class) {
				if (instance == null) {
					instance = new BackupState();
				}
			}
		}
		return instance;
	}

	/**
	 * 重载Id
	 */
	public final void reloadId(int sdkVersion) {
		SdkLog.logResource(R.string.geek_sdk_log_668);
		currentId = Prefs.getString(GeekManager.getInstance().context, buildIdKey(sdkVersion),
				"0");
	}

	private BackupState() {
		int sdkVersion = DeviceInfo.getSdkInt();
		currentId = Prefs.getString(GeekManager.getInstance().context, buildIdKey(sdkVersion), "0");
	}

	/**
	 * Always sets poiId, and queries neighborCodes only when poiId is null or empty, e.g. an
	 * unknown bssid yields an empty poiId plus its neighbor codes.
	 */
	public static CellEntry buildItem(String bssid) {
		CellEntry cellInfo = new CellEntry();
		String poiId = DatabaseUtil.queryNameByKey(bssid);
		boolean poiMatch = !TextUtils.isEmpty(poiId);
		cellInfo.poiId = poiId;
		if (!poiMatch) {
			cellInfo.neighborCodes = DatabaseUtil.queryStringsByKey(bssid);
		}
		SdkLog.logResourceFormatted(R.string.geek_sdk_log_422, new Object[]{bssid, poiMatch});
		SceneManager.getInstance();
		Object[] args = {bssid, poiMatch};
		return cellInfo;
	}

	/**
	 * Blanks both tag keys for the code but leaves the id key; clearIdKey resets that one to "0".
	 * Each key is a fixed prefix joined with the code, so different codes never share entries.
	 */
	public static void clearBackupKeys(int svcCode) {
		Prefs.putString(GeekManager.getInstance().context, buildSizeKey(svcCode), "");
		Prefs.putString(GeekManager.getInstance().context, buildDataKey(svcCode), "");
	}

	private static String buildSizeKey(int svcCode) {
		return "sd4236562364343232343936123-12_" + svcCode;
	}

	public static String buildDataKey(int svcCode) {
		return "sd343643433540373734323439364435-12_" + svcCode;
	}

	public static String buildIdKey(int svcCode) {
		return "sd3436434323234393621364950404645_" + svcCode;
	}

	static int getSdkVersion() {
		return DeviceInfo.getSdkInt();
	}

	/**
	 * The id key and tag key come from meta.progress, not from any caller's code. incBak true
	 * stores the tag under the size key, false under the data key; a null or empty tag is stored
	 * as "". Nothing is written when meta is null.
	 */
	final void applyConfig(ApCacheParser.ApListResult result, boolean incBak) {
		if (result == null || result.meta == null) {
			return;
		}
		currentId = String.valueOf(result.meta.retryCount);
		Prefs.putString(GeekManager.getInstance().context, buildIdKey(result.meta.progress), currentId);
		if (incBak) {
			String append = !TextUtils.isEmpty(result.meta.tag) ? result.meta.tag
					: "";
			Prefs.putString(GeekManager.getInstance().context, buildSizeKey(result.meta.progress), append);
		} else {
			String append = !TextUtils.isEmpty(result.meta.tag) ? result.meta.tag
					: "";
			Prefs.putString(GeekManager.getInstance().context, buildDataKey(result.meta.progress), append);
		}
		BackupFiles.flush();
	}

	/**
	 * Empties the pending list under the instance lock, then drops the singleton, so the next
	 * getInstance re-reads the id from Prefs.
	 */
	public static synchronized void reset() {
		if (instance != null) {
			synchronized (instance.lock) {
				if (instance.pendingItems != null) {
					instance.pendingItems.clear();
				}
				instance.pendingItems = null;
			}
			instance.running = false;
			instance = null;
		}
	}


	@Override
	public final void onRecordUpdated(boolean success, String data, boolean summary, int svcCode, int scanVersion) {
		try {
			if (success) {
				ApCacheParser.ApListResult result;
				if (summary) {
					result = ApCacheParser.parseApRatios(data, svcCode);
				} else {
					result = ApCacheParser.parseApListChange(data);
					// An unparsable list ends here, but finally still clears running and
					// pendingConfig.
					if (result == null) {
						AuxLog.logResource(R.string.geek_sdk_log_665);
						return;
					}
					boolean delResult = false;
					if (DatabaseUtil.deleteCellPairs(result.delList)) {
						AuxLog.logResource(R.string.geek_sdk_log_666);
						delResult = true;
					}
					boolean addResult = false;
					if (DatabaseUtil.insertCellPairs(result.addList, svcCode)) {
						AuxLog.logResource(R.string.geek_sdk_log_667);
						addResult = true;
					}
					// Success needs both the delete and the insert to report true; a summary
					// result keeps whatever success its parser set.
					result.success = delResult && addResult;
					if (result.delList != null && result.delList.size() > 0) {
						// Collects distinct non-empty bssids first, e.g. pairs A, A, B give A, B,
						// so each POI and tag is removed once.
						List<String> bssidList = new ArrayList<String>();
						for (ApCacheParser.ApListResult.ApNamePair pair
								: (List<ApCacheParser.ApListResult.ApNamePair>) result.delList) {
							if (pair != null) {
								String bssid = pair.bssid;
								if (!TextUtils.isEmpty(bssid) && !bssidList.contains(bssid)) {
									bssidList.add(bssid);
								}
							}
						}
						for (String bssid : bssidList) {
							if (!TextUtils.isEmpty(bssid)) {
								SceneManager.getInstance().removePoi(bssid);
								DatabaseUtil.deleteTagByName(bssid);
							}
						}
					}
				}
				if (result != null && result.success) {
					// Meta comes from pendingConfig, not the payload; if that is null the purge
					// and blank file below still happen but applyConfig writes nothing.
					result.meta = pendingConfig;
					final int currentSvc = svcCode;
					DatabaseUtil.purgeCellBackupType(currentSvc);
					BackupFiles.write(BackupFiles.tagBackupPath(currentSvc), "");
					AuxLog.logResource(R.string.geek_sdk_log_327);
					// summary doubles as incBak: a summary stores its tag under the size key, a
					// list change under the data key.
					applyConfig(result, summary);
					AuxLog.logResource(R.string.geek_sdk_log_415);
					CellManager.getInstance().updateAssistState();
				}
			} else {
				AuxLog.logResource(R.string.geek_sdk_log_326);
			}
		} catch (Exception e) {
			// Errors are reported, not rethrown, so the caller never sees a failure from this
			// callback.
			CrashHandler.getInstance().reportException(e);
		} finally {
			running = false;
			pendingConfig = null;
		}
	}

	public static void clearIdKey(int svcCode) {
		String idKey = buildIdKey(svcCode);
		Prefs.putString(GeekManager.getInstance().context, idKey, "0");
	}
}
