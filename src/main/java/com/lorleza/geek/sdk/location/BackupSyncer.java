/*
 * Restores five categories of cached location data for a tid whenever a category's marker row is
 * missing from the database. Each restore method first tries a DatabaseUtil restore, then most
 * fall back to reading a backup file and re-inserting its JSON; empty text or an exception wipes
 * that category's pref keys, backup file and rows through a matching clear method. collectSettings
 * walks the categories in one order, optionally pruning the database when cn is false, and returns
 * nine version strings. syncAll runs the same restores in another order and records tid as the
 * current version only when the zone restore succeeds.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.codec.sync.BeaconSyncer;
import com.lorleza.geek.sdk.codec.sync.BssidSyncer;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.payload.ApCacheParser;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackupSyncer {
	/**
	 * 静态内部类实现单例
	 */
	public static final class Holder {
		/**
		 * Built when Holder is first loaded; JVM class initialisation makes this thread-safe
		 * without explicit locking.
		 */
		private static final BackupSyncer instance = new BackupSyncer();

		/**
		 * 获取单例
		 */
		public static BackupSyncer getInstance() {
			return instance;
		}
	}

	public long timestamp;

	/**
	 * Returns nine version strings in a fixed slot order: zone, tag id, a fixed pref, bssid,
	 * beacon, boundary, a second ApCacheManager key, then two fixed prefs. Each category is
	 * restored first when its marker row is missing, and a failed restore leaves its slot "0".
	 */
	public static String[] collectSettings(boolean cn) {
		// All slots start as "0" and are only copied in at the end, so any exception returns nine
		// zeros even if some reads had succeeded.
		String[] stats = "0,0,0,0,0,0,0,0,0".split(",");
		String s0 = "0";
		String s1 = "0";
		String s2 = "0";
		String s3 = "0";
		String s4 = "0";
		String s5 = "0";
		String s6 = "0";
		String s7 = "0";
		String s8 = "0";
		try {
			// The stored current version is only logged here; tid, default 0, selects every key
			// and row below.
			int currentVersion = Prefs.getInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", 0);
			int tid = Prefs.getInt(GeekManager.getInstance().context, "sd34405156835", 0);
			SdkLog.logResourceFormatted(R.string.geek_sdk_log_827, new Object[]{currentVersion, tid});
			SdkLog.logResourceFormatted(R.string.geek_sdk_log_828, new Object[]{tid});
			// When cn is false each category's keep-only helper runs on the database before that
			// category's marker check.
			if (!cn) {
				DatabaseUtil.keepOnlyApType(tid);
			}
			// Without the marker row the zone data is rebuilt, and on success tid becomes the
			// stored current version before slot 0 is read.
			if (!hasKey("sd183542047232343936", tid)) {
				if (!restoreFromJson(tid)) {
					SdkLog.logResourceFormatted(R.string.geek_sdk_log_829, new Object[]{Constants.LABEL_ZONE, tid});
				} else {
					Prefs.putInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835", tid);
					s0 = Prefs.getString(GeekManager.getInstance().context, ApCacheManager.getInstance().buildKey(tid), "0");
				}
			} else {
				s0 = Prefs.getString(GeekManager.getInstance().context, ApCacheManager.getInstance().buildKey(tid), "0");
			}
			if (!cn) {
				DatabaseUtil.keepOnlyCellType(tid);
			}
			if (!hasKey("sd183542236434336232343936", tid)) {
				if (!restoreAll(tid)) {
					SdkLog.logResourceFormatted(R.string.geek_sdk_log_829, new Object[]{Constants.LABEL_TAG, tid});
				} else {
					s1 = Prefs.getString(GeekManager.getInstance().context,
							BackupState.getInstance().buildIdKey(tid), "0");
				}
			} else {
				s1 = Prefs.getString(GeekManager.getInstance().context,
						BackupState.getInstance().buildIdKey(tid), "0");
			}
			s2 = Prefs.getString(GeekManager.getInstance().context,
					"sd50504035232343936213649504046453053-16", "0");
			if (!cn) {
				DatabaseUtil.keepOnlyBssidType(tid);
			}
			if (!hasKey("sd18354214336232343936", tid)) {
				if (!restoreSection(tid)) {
					SdkLog.logResourceFormatted(R.string.geek_sdk_log_829, new Object[]{Constants.LABEL_BSSID, tid});
				} else {
					s3 = Prefs.getString(GeekManager.getInstance().context,
							BssidSyncer.versionKey(tid), "0");
				}
			} else {
				s3 = Prefs.getString(GeekManager.getInstance().context,
						BssidSyncer.versionKey(tid), "0");
			}
			if (!cn) {
				DatabaseUtil.keepOnlyBeaconType(tid);
			}
			if (!hasKey("sd18354213632344645232343936", tid)) {
				if (!restoreExtra(tid)) {
					SdkLog.logResourceFormatted(R.string.geek_sdk_log_829, new Object[]{Constants.LABEL_SIGNAL, tid});
				} else {
					s4 = Prefs.getString(GeekManager.getInstance().context,
							BeaconSyncer.versionKey(tid), "0");
				}
			} else {
				s4 = Prefs.getString(GeekManager.getInstance().context,
						BeaconSyncer.versionKey(tid), "0");
			}
			if (!cn) {
				DatabaseUtil.keepOnlyPointsIndexType(tid);
			}
			if (!hasKey("sd183542536453436232343936", tid)) {
				if (!restoreFromFile(tid)) {
					SdkLog.logResourceFormatted(R.string.geek_sdk_log_829, new Object[]{Constants.LABEL_BOUNDARY, tid});
				} else {
					s5 = Prefs.getString(GeekManager.getInstance().context,
							FenceManager.getInstance().intToKey(tid), "0");
				}
			} else {
				s5 = Prefs.getString(GeekManager.getInstance().context,
						FenceManager.getInstance().intToKey(tid), "0");
			}
			// Slot 6 is never restored: it is read only if either of two marker rows exists,
			// otherwise it stays "0".
			if (!hasKey("sd18354205050405051047232343936", tid) && !hasKey("sd183542050504050512364343232343936", tid)) {
				s6 = "0";
			} else {
				s6 = Prefs.getString(GeekManager.getInstance().context,
						ApCacheManager.buildKey(tid), "0");
			}
			s7 = Prefs.getString(GeekManager.getInstance().context,
					"sd3240494746495114652453532495621364950404645", "0");
			s8 = Prefs.getString(GeekManager.getInstance().context,
					"sd51493240451851325140464514652453532495621364950404645",
					"0");
			stats[0] = s0;
			stats[1] = s1;
			stats[2] = s2;
			stats[3] = s3;
			stats[4] = s4;
			stats[5] = s5;
			stats[6] = s6;
			stats[7] = s7;
			stats[8] = s8;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stats;
	}

	/**
	 * True while any of the three managers has a download, record update or request flagged.
	 */
	public static boolean hasPendingChanges() {
		return (ApCacheManager.getInstance().downloading
				|| BackupState.getInstance().running || FenceManager
					.getInstance().requesting);
	}

	/**
	 * Restores the tag category: a database restore wins; otherwise the backup file must hold a
	 * JSON array whose first element is itself an array, which is parsed into cell pairs and
	 * inserted. Empty file text, a wrong first element or any exception wipes the category via
	 * clearCache; an empty array or a failed insert only returns false.
	 */
	private static boolean restoreAll(int tid) {
		try {
			if (DatabaseUtil.restoreTagType(tid)) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_830, new Object[]{Constants.LABEL_TAG});
				return true;
			}
			String content = BackupFiles.read(BackupFiles.tagBackupPath(tid));
			if (TextUtils.isEmpty(content)) {
				SdkLog.logResource(R.string.geek_sdk_log_306);
				clearCache(tid);
				return false;
			}
			JSONArray wifis = new JSONArray(content);
			if (wifis.length() <= 0) {
				return false;
			}
			if (wifis.optJSONArray(0) == null) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_831, new Object[]{Constants.LABEL_TAG});
				clearCache(tid);
				return false;
			}
			boolean inserted = DatabaseUtil.insertCellPairs(ApCacheParser.parseCellPairs(wifis), tid);
			if (!inserted) {
				return false;
			} else {
				SdkLog.logResource(R.string.geek_sdk_log_310);
				return true;
			}
		} catch (Exception e) {
			clearCache(tid);
			CrashHandler.getInstance().reportException(e);
		}
		return false;
	}

	/**
	 * Resets BackupState's tag keys to empty and its id to "0", deletes the backup file and purges
	 * the category's rows, so the next restore starts from nothing.
	 */
	private static void clearCache(int tid) {
		BackupState.getInstance().clearBackupKeys(tid);
		BackupState.getInstance().clearIdKey(tid);
		BackupFiles.removeBackup("sd343643432323439365404336");
		DatabaseUtil.purgeCellType(tid);
	}

	/**
	 * Restores the bssid category: after the database restore, a file whose first object carries
	 * the snapshot marker is handed whole to BssidSyncer.applyFull; an empty array also reaches
	 * applyFull because isArrayEmpty returns false for it. A first element without the marker,
	 * empty text or an exception clears the category.
	 */
	private static boolean restoreSection(int tid) {
		try {
			if (DatabaseUtil.restoreBssidType(tid)) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_830, new Object[]{Constants.LABEL_BSSID});
				return true;
			}
			String content = BackupFiles.read(BackupFiles.bssidBackupPath(tid));
			if (TextUtils.isEmpty(content)) {
				SdkLog.logResource(R.string.geek_sdk_log_308);
				clearSection(tid);
				return false;
			}
			JSONArray wifis = new JSONArray(content);
			boolean parsed = false;
			if (isArrayEmpty(wifis)) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_831, new Object[]{Constants.LABEL_BSSID});
				clearSection(tid);
			} else {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_832, new Object[]{Constants.LABEL_BSSID});
				parsed = BssidSyncer.applyFull(content, tid);
			}
			if (!parsed) {
				return false;
			} else {
				SdkLog.logResource(R.string.geek_sdk_log_312);
				return true;
			}
		} catch (Exception e) {
			clearSection(tid);
			CrashHandler.getInstance().reportException(e);
		}
		return false;
	}

	private static void clearSection(int tid) {
		BssidSyncer.clearKeys(tid);
		BssidSyncer.resetVersion(tid);
		BackupFiles.removeBackup("sd3343362323439365404336");
		DatabaseUtil.purgeBssidType(tid);
	}

	/**
	 * The signal category has no file fallback: if the database restore fails, its keys, version,
	 * backup file and rows are wiped and false is returned.
	 */
	private static boolean restoreExtra(int tid) {
		try {
			if (DatabaseUtil.restoreSignalType(tid)) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_830, new Object[]{Constants.LABEL_SIGNAL});
				return true;
			}
			clearExtra(tid);
		} catch (Exception e) {
			clearExtra(tid);
			CrashHandler.getInstance().reportException(e);
		}
		return false;
	}

	/**
	 * Restores the boundary category from the database or else from its backup file via
	 * FenceManager.parseFenceJson; a parse failure returns false without clearing, while empty
	 * text or an exception clears.
	 */
	private static boolean restoreFromFile(int tid) {
		try {
			if (DatabaseUtil.restoreBoundaryType(tid)) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_830, new Object[]{Constants.LABEL_BOUNDARY});
				return true;
			}
			String content = BackupFiles.read(BackupFiles.boundaryBackupPath(tid));
			if (TextUtils.isEmpty(content)) {
				SdkLog.logResource(R.string.geek_sdk_log_307);
				clearFileState(tid);
				return false;
			}
			boolean parsed = FenceManager.parseFenceJson(content, tid, "备份");
			if (!parsed) {
				return false;
			} else {
				SdkLog.logResource(R.string.geek_sdk_log_311);
				return true;
			}
		} catch (Exception e) {
			clearFileState(tid);
			CrashHandler.getInstance().reportException(e);
		}
		return false;
	}

	private static void clearExtra(int tid) {
		BeaconSyncer.clearKeys(tid);
		BeaconSyncer.resetVersion(tid);
		BackupFiles.removeBackup("sd3336323446452323439365404336");
		DatabaseUtil.purgeBeaconType(tid);
	}

	private static void clearFileState(int tid) {
		FenceManager.getInstance().clearFenceStorage(tid);
		FenceManager.getInstance().resetFenceState(tid);
		BackupFiles.removeBackup("sd37364534363034323439363037404336");
		DatabaseUtil.purgePointsIndexType(tid);
	}

	/**
	 * Restores the zone category. The first element picks the format: an object with the scan
	 * marker sends the array to insertScanResults, anything else, including an empty array, to
	 * insertZoneRecords. Only empty text or an exception clears the category.
	 */
	private static boolean restoreFromJson(int tid) {
		try {
			if (DatabaseUtil.restoreZoneType(tid)) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_830, new Object[]{Constants.LABEL_ZONE});
				return true;
			}
			String content = BackupFiles.read(BackupFiles.zoneBackupPath(tid));
			if (TextUtils.isEmpty(content)) {
				SdkLog.logResource(R.string.geek_sdk_log_305);
				clearJsonState(tid);
				return false;
			}
			JSONArray rooms = new JSONArray(content);
			boolean b;
			JSONObject jsonObject;
			if ((rooms.length() > 0)
					&& (jsonObject = rooms.optJSONObject(0)) != null) {
				b = jsonObject.has(Constants.KEY_SCAN_MARKER);
			} else {
				b = false;
			}
			if (b) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_831, new Object[]{Constants.LABEL_ZONE});
				b = DatabaseUtil.insertScanResults(rooms, tid, "备份");
			} else {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_832, new Object[]{Constants.LABEL_ZONE});
				b = DatabaseUtil.insertZoneRecords(rooms, tid, "备份");
			}
			if (!b) {
				return false;
			} else {
				SdkLog.logResource(R.string.geek_sdk_log_309);
				return true;
			}
		} catch (Exception e) {
			clearJsonState(tid);
			CrashHandler.getInstance().reportException(e);
		}
		return false;
	}

	private static void clearJsonState(int tid) {
		ApCacheManager.getInstance().resetKey(tid);
		ApCacheManager.getInstance().clearCache(tid);
		BackupFiles.removeBackup("sd32472323439365404336");
		DatabaseUtil.purgeApType(tid);
	}

	/**
	 * Resets the identity store's expiry, then restores each missing category in the order tag,
	 * boundary, bssid, signal, zone. Only the zone restore sets the result; the others' outcomes
	 * are ignored, and if the zone marker row already exists the method returns false and leaves
	 * the stored version unchanged.
	 */
	public static boolean syncAll(int tid) {
		boolean result = false;
		try {
			SdkLog.logResourceFormatted(R.string.geek_sdk_log_294, new Object[]{tid});
			WifiIdentityStore.InstanceHolder.getInstance().resetExpiry();
			if (!hasKey("sd183542236434336232343936", tid)) {
				restoreAll(tid);
			}
			if (!hasKey("sd183542536453436232343936", tid)) {
				restoreFromFile(tid);
			}
			if (!hasKey("sd18354214336232343936", tid)) {
				restoreSection(tid);
			}
			if (!hasKey("sd18354213632344645232343936", tid)) {
				restoreExtra(tid);
			}
			if (!hasKey("sd183542047232343936", tid)) {
				result = restoreFromJson(tid);
			}
			if (result) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_317, new Object[]{tid});
				Prefs.putInt(GeekManager.getInstance().context, "sd345249493645510472323439362405156835",
						tid);
			}
		} catch (Exception e) {
			CrashHandler.getInstance().reportException(e);
		}
		return result;
	}

	private static boolean hasKey(String name, int tid) {
		// A category counts as present when a row named by the marker exists with tid as its text
		// value.
		return DatabaseUtil.rowExists(name, String.valueOf(tid));
	}

	/**
	 * 判断非空列表的首个元素是否缺少格式标记
	 */
	private static boolean isArrayEmpty(JSONArray wifis) {
		// An empty array returns false, so callers treat it as marked; only a non-empty array
		// whose first element is not an object holding the snapshot marker returns true.
		if (wifis.length() > 0) {
			try {
				JSONObject o = wifis.optJSONObject(0);
				if (o != null && o.has(Constants.KEY_SNAPSHOT_MARKER)) {
					return false;
				} else {
					return true;
				}
			} catch (Exception ignored) {
				return true;
			}
		}
		return false;
	}
}
