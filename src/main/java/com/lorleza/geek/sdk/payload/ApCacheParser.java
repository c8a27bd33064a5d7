/*
 * Parses server-sent JSON that describes Wi-Fi access point lists, cell ids and ratio-grouped AP
 * caches, and writes the results to local tables through DatabaseUtil. The bulk loaders
 * parseApRatios and parseRatioApCache first purge the rows for the given cache type. They then
 * slice the raw text by bracket scanning into batches of up to 500 entries, parse each batch as
 * JSON, insert it and sleep 100 ms before the next. Both stop early when an insert fails or when
 * GeekManager's finished flag is false. The other methods parse small add/delete payloads into
 * ApListResult, ApCacheChange or ApUploadResult holders, with parseCellPairs and parseApGroups
 * converting the individual elements.
 */
package com.lorleza.geek.sdk.payload;

import android.content.ContentValues;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.location.CrashHandler;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.SceneManager;
import com.lorleza.geek.sdk.model.BraceCounter;
import com.lorleza.geek.sdk.model.BraceScanner;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.model.WifiRecord;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;
import com.lorleza.geek.sdk.thread.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApCacheParser {

	/**
	 * Key strings are built once at class load by StringDecoder; ssidKey, bssidKey and cellIdKey
	 * instead reuse Constants, and these three are what insertApValues and removeCells read from
	 * each apList item.
	 */
	public static final String cacheTag = StringDecoder.unscrambleString(new byte[]{});
	public static final String cacheSeparator = StringDecoder.unscrambleString(new byte[]{});
	public static final String cacheVersion = StringDecoder.unscrambleString(new byte[]{});

	public static final String ratioKey = StringDecoder.unscrambleString(new byte[]{});
	public static final String cellDelKey = StringDecoder.unscrambleString(new byte[]{});
	public static final String cellAddKey = StringDecoder.unscrambleString(new byte[]{});

	public static final String ssidKey = Constants.KEY_SSID;
	public static final String bssidKey = Constants.KEY_BSSID;
	public static final String cellIdKey = Constants.KEY_CELL_ID;

	public static final String delKey = StringDecoder.unscrambleString(new byte[]{});
	public static final String addKey = StringDecoder.unscrambleString(new byte[]{});
	public static final String apListKey = StringDecoder.unscrambleString(new byte[]{});
	public static final String cellListKey = StringDecoder.unscrambleString(new byte[]{});

	public static final String timestampKey = StringDecoder.unscrambleString(new byte[]{});

	/**
	 * Returns null for null or empty input; otherwise success stays false unless a batch was
	 * inserted, and it reflects the last batch attempted.
	 */
	public static ApListResult parseApRatios(String ratiosUrlencoded, int cacheType) throws JSONException {
		final String data = ratiosUrlencoded;
		if (TextUtils.isEmpty(data)) return null;
		ApListResult result = new ApListResult();
		if (!TextUtils.isEmpty(data)) {
			// Existing rows of this cache type are cleared before any batch is parsed, so a later
			// parse or insert failure leaves the table holding only the batches written so far.
			DatabaseUtil.purgeCellType(cacheType);
		}
		final int sectionCount = 500;
		// Each pass of the outer loop resumes scanning at bc.depth, the index just after the last
		// complete group taken, and clears the saved bracket positions so the slice starts at this
		// pass's first '['.
		for (final BraceCounter bc = new BraceCounter(data); ; ) {
			bc.openPositions.clear();
			bc.closePositions.clear();
			int groupCount = 0;
			String section = null;
			for (int i = bc.depth; i < bc.length - 1; i++) {
				bc.depth = i;
				bc.lastChar = bc.text.charAt(i);
				if (bc.lastChar == '[') {
					bc.openPositions.add(i);
					continue;
				}
				if (bc.lastChar != ']') continue;
				bc.closePositions.add(i);
				// A group is complete when the counts of '[' and ']' seen in this pass are equal,
				// meaning every bracket opened so far has closed.
				if (bc.openPositions.size() != bc.closePositions.size()) continue;
				bc.depth++;
				++groupCount;
				// The slice is cut after 500 complete groups, or earlier when the scan nears the
				// end of the text; for 1200 groups this gives passes of 500, 500 and 200.
				if (groupCount == sectionCount || bc.depth >= bc.length - 1) {
					section = "" + bc.text.substring(bc.openPositions.get(0), bc.closePositions.get(bc.closePositions.size() - 1) + 1);
					break;
				}
			}
			// No slice means the text is used up; the loop also ends when GeekManager reports
			// finished as false, leaving result as set by the last batch.
			if (section == null
					|| GeekManager.getInstance().finished == false) break;
			// json字符串转换
			JSONArray jsonArray = new JSONArray(section);
			// 解析列表
			List<ApListResult.ApNamePair> addListCellPairs = parseCellPairs(jsonArray);
			// 插入数据库
			result.success = DatabaseUtil.insertCellPairs(addListCellPairs, cacheType);
			// A failed insert ends the whole load, so later batches are never written.
			if (result.success == false) {
				// 插入战败,停止下面所有操作
				SdkLog.logMessage("");
				break;
			}
			//休眠
			SystemClock.sleep(100);
		}
		return result;
	}

	/**
	 * 解析AP缓存分组数据并写入数据库
	 */
	public static ApCacheChange parseAddApCache(String addApCacheUrlencoded, int cacheType) throws JSONException {
		String data = addApCacheUrlencoded;
		if (TextUtils.isEmpty(data)) return null;
		ApCacheChange result = new ApCacheChange();
		JSONArray json = new JSONArray(data);
		// An empty array returns a result with success false and purges nothing; a malformed
		// string throws JSONException before any purge.
		if (json.length() > 0) {
			DatabaseUtil.purgeAssistApType(cacheType);
			DatabaseUtil.purgeAssistCellType(cacheType);
			List<ApCacheChange.ApCacheGroup> addGroups = parseApGroups(json);
			// The cell groups are inserted only if the AP groups were inserted, because && skips
			// the second call when the first returns false.
			result.success = DatabaseUtil.insertAssistApGroups(addGroups, cacheType)
					&& DatabaseUtil.insertAssistCellGroups(addGroups, cacheType);
		}
		return result;
	}

	/**
	 * 解析addAssistCellApCache、delAssistCellApCache数据
	 */
	public static ApCacheChange parseAssistCache(String assistCacheUrlencoded) {
		String assistCache = assistCacheUrlencoded;
		if (TextUtils.isEmpty(assistCache)) return null;
		ApCacheChange result = null;
		// Parse errors are caught, so non-empty input still yields a non-null result; a list that
		// is missing, empty or not an array leaves addGroups or delGroups null, and an error while
		// reading the second key keeps the first list already set.
		try {
			result = new ApCacheChange();
			JSONObject json = new JSONObject(assistCache);
			JSONArray addArray = json.optJSONArray("addAssistCellApCache");
			if (addArray != null && addArray.length() > 0) {
				result.addGroups = parseApGroups(addArray);
			}
			JSONArray delArray = json.optJSONArray("delAssistCellApCache");
			if (delArray != null && delArray.length() > 0) {
				result.delGroups = parseApGroups(delArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 按ratio分组解析apList，分批写入数据库
	 */
	public static ApUploadResult parseRatioApCache(String ratioCacheUrlencoded, int cacheType) throws JSONException {
		String data = ratioCacheUrlencoded;
		if (TextUtils.isEmpty(data)) return null;
		// The purge runs before any parsing, so a JSONException thrown later leaves this cache
		// type with only the batches already inserted.
		DatabaseUtil.purgeApType(cacheType);
		ApUploadResult result = new ApUploadResult();
		BraceScanner groupScanner = new BraceScanner(data);
		int[] groupRange;
		// Each span is one top-level object, which holds a ratio number and an apList array.
		while ((groupRange = groupScanner.nextObjectSpan(1)) != null) {
			BraceScanner group = new BraceScanner(data, groupRange[0], groupRange[1]);
			// 读取ratio的值
			int ratioIndex = group.text.indexOf("\"ratio\"", group.start);
			int valueStart = 0;
			int valueEnd = 0;
			// The value is the text between the last ':' before the first ',' or '}' after the
			// key; for "ratio": 0.5, this is " 0.5", trimmed and parsed to 0.5.
			for (int i = ratioIndex; i <= group.end; i++) {
				char ch = group.text.charAt(i);
				if (ch == ':') {
					valueStart = i + 1;
				}
				if (ch == ',' || ch == '}') {
					valueEnd = i;
					break;
				}
			}
			Double ratio = Double.parseDouble(group.text.substring(valueStart, valueEnd).trim());
			// 查找apList数组的范围，跳过引号内的字符
			Boolean inQuotes = null;
			int apListIndex = group.text.indexOf("\"apList\"", group.start);
			int[] apListRange = new int[2];
			char previous = 'a';
			// Quote tracking skips brackets inside string values; the range starts at the last '['
			// outside quotes before the first ']' outside quotes, where the scan stops.
			for (int i = apListIndex; i <= group.end; i++) {
				char ch = group.text.charAt(i);
				if (ch == '"' && previous != '\\') {
					inQuotes = inQuotes == null ? true : !inQuotes.booleanValue();
				}
				if (inQuotes == null || !inQuotes) {
					if (ch == '[') {
						apListRange[0] = i;
					}
					if (ch == ']') {
						apListRange[1] = i;
						break;
					}
				}
				previous = ch;
			}
			BraceScanner apListScanner = new BraceScanner(data, apListRange[0], apListRange[1]);
			int[] sectionRange;
			// Objects inside apList are taken 500 at a time, and the loop stops as soon as
			// GeekManager reports finished as false.
			while ((sectionRange = apListScanner.nextObjectSpan(500)) != null && GeekManager.getInstance().finished) {
				// The span covers only the objects and the separators between them, so brackets
				// are added to make it parse as a JSON array; each batch is stored as a
				// one-element array holding the group's ratio and this slice of apList.
				String section = "[" + data.substring(sectionRange[0], sectionRange[1]) + "]";
				JSONArray apArray = new JSONArray(section);
				JSONObject ratioObject = new JSONObject();
				ratioObject.put(Constants.KEY_RATIO, ratio);
				ratioObject.put(Constants.KEY_AP_LIST, apArray);
				JSONArray ratioArray = new JSONArray();
				ratioArray.put(ratioObject);
				result.success = DatabaseUtil.insertScanResults(ratioArray, cacheType, "");
				if (!result.success) {
					SdkLog.logMessage("");
					return result;
				}
				SystemClock.sleep(100L);
			}
		}
		return result;
	}

	/**
	 * 解析新增和删除的列表
	 */
	public static ApListResult parseApListChange(String apListUrlencoded) {
		String apList = apListUrlencoded;
		if (TextUtils.isEmpty(apList)) return null;
		// Absent arrays leave a list null, but an empty array gives an empty list rather than
		// null; any exception is printed and the partly filled result is returned.
		ApListResult result = new ApListResult();
		try {
			JSONObject json = new JSONObject(apList);
			JSONArray addArray = json.optJSONArray(addKey);
			if (addArray != null) {
				result.addList = parseCellPairs(addArray);
			}
			JSONArray delArray = json.optJSONArray(delKey);
			if (delArray != null) {
				result.delList = parseCellPairs(delArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Holds either the parsed add/delete pairs from parseApListChange or the insert outcome from
	 * parseApRatios; meta is never set in this class.
	 */
	public static final class ApListResult {
		public ResourceItem meta;
		public boolean success = false;
		public List<ApNamePair> delList;
		public List<ApNamePair> addList;

		public static final class ApNamePair {
			public String ssid;
			public String bssid;

			public ApNamePair(String ssid, String bssid) {
				this.ssid = ssid;
				this.bssid = bssid;
			}
		}
	}

	/**
	 * Filled by parseAddApCache (success only) or by parseAssistCache (addGroups and delGroups
	 * only).
	 */
	public static final class ApCacheChange {
		public ResourceItem meta;
		public boolean success = false;
		public List<ApCacheGroup> delGroups;
		public List<ApCacheGroup> addGroups;

		public static final class ApCacheGroup {
			public String apKey;
			public List<WifiRecord> apList;
			public List<String> cellList;

			public ApCacheGroup(String apKey, List<WifiRecord> apList, List<String> cellList) {
				this.apKey = apKey;
				this.apList = apList;
				this.cellList = cellList;
			}
		}
	}

	public static final class ApUploadResult {
		public ResourceItem meta;
		public boolean success = false;
	}

	/**
	 * Each element must be a two-item array [ssid, bssid]; optString yields an empty string for a
	 * missing item, and an element that is not an array makes pair null and throws
	 * NullPointerException.
	 */
	public static List<ApListResult.ApNamePair> parseCellPairs(JSONArray json) {
		if (json == null) return null;
		List<ApListResult.ApNamePair> result = new ArrayList<>();
		int length = json.length();
		for (int i = 0; i < length; i++) {
			JSONArray pair = json.optJSONArray(i);
			String ssid = pair.optString(0);
			String bssid = pair.optString(1);
			ApListResult.ApNamePair namePair = new ApListResult.ApNamePair(ssid, bssid);
			result.add(namePair);
		}
		return result;
	}

	/**
	 * Each element is an object whose apList holds [ssid, bssid] pairs and whose cellList holds
	 * cell id strings; a missing list gives an empty list in the group, never null.
	 */
	private static List<ApCacheChange.ApCacheGroup> parseApGroups(JSONArray json) {
		if (json == null) return null;
		int length = json.length();
		List<ApCacheChange.ApCacheGroup> groups = new ArrayList<>();
		for (int i = 0; i < length; i++) {
			List<WifiRecord> wifis = new ArrayList<>();
			List<String> cells = new ArrayList<>();
			JSONObject jsonObject = json.optJSONObject(i);
			String key = jsonObject.optString("");
			JSONArray ssidBssidArray = jsonObject.optJSONArray("apList");
			if (ssidBssidArray != null) {
				int elCount = ssidBssidArray.length();
				for (int j = 0; j < elCount; j++) {
					JSONArray nameTokens = ssidBssidArray.optJSONArray(j);
					String ssid = nameTokens.optString(0);
					String bssid = nameTokens.optString(1);
					WifiRecord wifiName = new WifiRecord();
					wifiName.ssid = ssid;
					if (bssid != null) {
						wifiName.bssid = bssid.replace("", "");
					}
					wifis.add(wifiName);
				}
			}
			JSONArray cellArray = jsonObject.optJSONArray("cellList");
			if (cellArray != null) {
				int cellCount = cellArray.length();
				for (int j = 0; j < cellCount; j++) {
					String cell = cellArray.optString(j);
					cells.add(cell);
				}
			}
			groups.add(new ApCacheChange.ApCacheGroup(key, wifis, cells));
		}
		return groups;
	}

	/**
	 * 解析辅助数据并写入数据库
	 */
	public static ApUploadResult uploadAssistCache(String assistReportUrlencoded, int cacheType) {
		String assistReport = assistReportUrlencoded;
		if (TextUtils.isEmpty(assistReport)) return null;
		ApUploadResult result = new ApUploadResult();
		try {
			JSONObject json = new JSONObject(assistReport);
			// Each flag starts true, so a section that is absent or empty counts as success.
			boolean insertApDelSuccess = true;
			JSONArray delArray = json.optJSONArray(cellDelKey);
			if (delArray != null && delArray.length() != 0) {
				// Delete rows go through insertApValues, which hands them to
				// DatabaseUtil.deleteApValues, and removeCells runs afterwards even if that delete
				// reported failure.
				insertApDelSuccess = insertApValues(delArray, cacheType);
				removeCells(delArray);
			}
			boolean insertRatioSuccess = true;
			JSONArray ratioArray = json.optJSONArray(ratioKey);
			if (ratioArray != null && ratioArray.length() != 0) {
				insertRatioSuccess = DatabaseUtil.insertScanResults(ratioArray, cacheType, "");
			}
			boolean insertApAutoSuccess = true;
			JSONArray addArray = json.optJSONArray(cellAddKey);
			if (addArray != null && addArray.length() != 0) {
				// insertApValues is called before the && test, so it always runs, and the
				// scan-result insert on the next line runs regardless of its outcome; both
				// outcomes feed success.
				insertApDelSuccess = insertApValues(addArray, cacheType) && insertApDelSuccess;
				insertApAutoSuccess = DatabaseUtil.insertScanResults(addArray, cacheType, "");
			}

			result.success = insertApDelSuccess
					&& insertRatioSuccess && insertApAutoSuccess;
		} catch (Throwable e) {
			CrashHandler.getInstance().reportException(e);
		}
		return result;
	}

	/**
	 * 把即将要删除的cellids传递给下面， 用来删除poi数据库的数据
	 */
	private static void removeCells(JSONArray delArray) {
		if (delArray != null) {
			int length = delArray.length();
			List<String> cellArrays = new ArrayList<>();
			// Cell ids are gathered from every apList item of every group, keeping only the first
			// occurrence of each non-empty id, so each id is processed once.
			for (int i = 0; i < length; i++) {
				JSONObject object = delArray.optJSONObject(i);
				if (object != null) {
					JSONArray dataArray = object.optJSONArray(Constants.KEY_AP_LIST);
					if (dataArray != null) {
						int jsonLength = dataArray.length();
						for (int j = 0; j < jsonLength; j++) {
							JSONObject cellObject = dataArray.optJSONObject(j);
							String cellid = cellObject.optString(cellIdKey);
							if (!TextUtils.isEmpty(cellid) && !cellArrays.contains(cellid)) {
								cellArrays.add(cellid);
							}
						}
					}
				}
			}
			//遍历需要删除的cellid集合，同步删除数据库poi表的数据
			for (String cellid : cellArrays) {
				// Each id is passed to both SceneManager.removePoi and
				// DatabaseUtil.deleteTagByName.
				if (!TextUtils.isEmpty(cellid)) {
					SceneManager.getInstance().removePoi(cellid);
					DatabaseUtil.deleteTagByName(cellid);
				}
			}

		}
	}

	/**
	 * 插入辅助数据API表的数据
	 */
	private static boolean insertApValues(JSONArray delArray, int cacheType) {
		List<ContentValues> list = new ArrayList<>();
		int length = delArray.length();
		int type = cacheType;
		// A cacheType of 0 is replaced by DeviceInfo.currentCode() for the stored type value only;
		// deleteApValues still receives the original cacheType.
		if (type == 0) {
			type = DeviceInfo.currentCode();
		}
		for (int i = 0; i < length; i++) {
			JSONObject object = delArray.optJSONObject(i);
			if (object != null) {
				// The group's ratio is copied into every row built from its apList; optDouble
				// gives NaN when the key is missing, which is stored as the string "NaN".
				double weight = object.optDouble(Constants.KEY_RATIO);
				JSONArray dataArray = object.optJSONArray(Constants.KEY_AP_LIST);
				if (dataArray != null) {
					int jsonLength = dataArray.length();
					for (int j = 0; j < jsonLength; j++) {
						JSONObject item = dataArray.optJSONObject(j);
						String cellid = item.optString(cellIdKey);
						String ssid = item.optString(ssidKey);
						String bssid = item.optString(bssidKey).replace("", "");
						ContentValues values = new ContentValues();
						// Cell id and bssid pass through CryptoUtils.encryptXor before being
						// stored, while ssid is stored as read.
						values.put("", CryptoUtils.encryptXor(cellid));
						values.put("", ssid);
						values.put("", CryptoUtils.encryptXor(bssid));
						values.put("", String.valueOf(weight));
						values.put("", type);
						list.add(values);
					}
				}
			}
		}
		// All rows are collected first and handed over in one call; its boolean is what
		// uploadAssistCache combines into success.
		return DatabaseUtil.deleteApValues(list, cacheType);
	}
}
