/*
 * Serves fence rules, Wi-Fi rule versions and encrypted location payloads to the SDK as
 * GeekManager events. syncFences and syncWifis each use a cached file when allowed, and otherwise
 * send one network request guarded by an in-progress flag that the request's callbacks clear.
 * Their results go out as events 107 and 108. reportLocation encrypts a caller's location object
 * together with device and cell fields and emits it as event 109. sortByFenceDistance orders fence
 * lists for the query callbacks, which clear poiQuerying when their requests end.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.model.ServingCell;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.payload.BaseRequest.RequestCallback;
import com.lorleza.geek.sdk.payload.ListResponseParser;
import com.lorleza.geek.sdk.payload.ResponseParser;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：位置上报相关
 */
public class LocationReporter {
	/**
	 * Lazily created singleton built by the double-checked lock in getInstance. reset clears it
	 * under the same class lock, so the next getInstance call builds a fresh instance.
	 */
	private static volatile LocationReporter instance = null;
	/**
	 * Cleared by the POI query callbacks and LocationPayloadTask when their request ends or fails;
	 * nothing in this class sets it.
	 */
	boolean poiQuerying;
	boolean uuidClearing;
	/**
	 * wifiRequesting and fenceRequesting are set before the network request in syncWifis or
	 * syncFences and cleared in that request's success and failure callbacks. While one is set, a
	 * second call for that kind reports a RUNNING status instead of sending again.
	 */
	private boolean wifiRequesting;
	private boolean fenceRequesting;

	long lastTime = 0;

	public static LocationReporter getInstance() {
		if (instance == null) {
			synchronized (LocationReporter.class) {
				if (instance == null) {
					instance = new LocationReporter();
				}
			}
		}
		return instance;
	}

	/**
	 * Requires GeekManager to have finished initialising; otherwise the only result is the
	 * REQUIRE_INIT status sent as event 107.
	 */
	public synchronized void syncFences() {
		if (!GeekManager.getInstance().finished) {
			reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_REQUIRE_INIT);
			return;
		}

		boolean updated = false;
		// 1.读取本地缓存
		if (shouldUpdate()) {
			// The cache counts only if its text parses to a response with both data and
			// data.items. Anything else falls through to the network request.
			AuxLog.logResource(R.string.geek_sdk_log_267);
			String fenceCache = BackupFiles.read("sd374043513649175243361736504746455036");
			if (!TextUtils.isEmpty(fenceCache)) {
				ListResponseParser.ParsedResponse firstParsed = ListResponseParser.parseResponse(fenceCache);
				if (null != firstParsed.data && null != firstParsed.data.items) {
					reportFenceResult(firstParsed);
					updated = true;
				}
			}
		}
		if (updated) {
			return;
		}

		// 2.第一次网络请求
		if (fenceRequesting) {
			reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_RUNNING);
			return;
		}
		fenceRequesting = true;
		// The request body comes from ListResponseParser.emptyJson. The reply is judged by its
		// parsed code, and only 200 counts as success.
		String stringData = ListResponseParser.emptyJson();
		ClientManager.sendPlain(ApiUrls.buildUrl(Constants.fenceRequestType), stringData, new RequestCallback() {

			@Override
			public void onSuccess(String response) {
				fenceRequesting = false;
				if (TextUtils.isEmpty(response)) {
					reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_SERVER_ERROR);
					return;
				}

				ListResponseParser.ParsedResponse firstParsed = ListResponseParser.parseResponse(response);
				if (firstParsed.code == 200) { // http contain ok
					if (null == firstParsed.data) { // data is null
						reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_DATA_EMPTY);
					} else {
						// On a usable reply the result is reported first. Then the reply's
						// data.text is stored as the old fence version and the full reply is
						// written to the cache file, which shouldUpdate and the cache branch read
						// on later calls.
						if (firstParsed.data.items == null) {
							reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_DATA_EMPTY);
							return;
						}
						// step1.返回结果
						reportFenceResult(firstParsed);
						// step2.保存最新的fence text
						Prefs.putString(GeekManager.getInstance().context, "sd3740435136491752433621364950404645",
								firstParsed.data.text);
						// step3.write cache data
						BackupFiles.write("sd374043513649175243361736504746455036", response);
					}
				} else { // http error
					reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_FAILED);
				}
			}

			@Override
			public void onFailure(Throwable error, int statusCode) {
				fenceRequesting = false;
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_56, error.getMessage());
				reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_NETWORK_EXCEPTION);
			}
		});
	}

	/**
	 * True only when a new version text exists, is not above the old one, and the cache flag is
	 * enabled. Empty new text gives false, and missing old text leaves the decision to the cache
	 * flag. Any exception is reported and gives false, which forces a network request.
	 */
	private static boolean shouldUpdate() {
		try {
			String newFenceText = Prefs.getString(GeekManager.getInstance().context,
					"sd37404351364917524336332513221364950404645", "");
			String oldFenceText = Prefs.getString(GeekManager.getInstance().context,
					"sd3740435136491752433621364950404645", "");

			if (TextUtils.isEmpty(newFenceText)) { // 没有获取到新的围栏版本号
				return false;
			} else {
				if (TextUtils.isEmpty(oldFenceText)) { // 没有老的版本号，检查本地文件是否存在
					return BackupFiles.isEnabled("sd374043513649175243361736504746455036",
							Config.defaultEnabled);
				} else { // 若新的版本号没有旧的大，则不去更新
					// Both texts go through DeviceInfo.toVersionCode before they are compared, so
					// equal versions still allow the cache.
					if (DeviceInfo.toVersionCode(newFenceText) <= DeviceInfo
							.toVersionCode(oldFenceText)) {
						return BackupFiles.isEnabled("sd374043513649175243361736504746455036",
								Config.defaultEnabled);
					} else {
						return false;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			CrashHandler.getInstance().reportException(e);
			return false;
		}

	}

	/**
	 * Every fence outcome, success or error, is a JSON object with a code field sent as event 107.
	 * A JSON failure here is only printed.
	 */
	private static void reportFenceError(int errorCode) {
		try {
			final JSONObject json = new JSONObject();
			json.put(Constants.code, errorCode);
			GeekManager.getInstance().onEvent(107, json);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the parsed response's raw value as data with the success code. A missing response,
	 * data or item list becomes a DATA_EMPTY error instead.
	 */
	private static void reportFenceResult(ListResponseParser.ParsedResponse parsedResponse) {
		if (null == parsedResponse || null == parsedResponse.data
				|| null == parsedResponse.data.items) {
			reportFenceError(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_DATA_EMPTY);
		} else {// result > 0
			try {
				final JSONObject json = new JSONObject();
				json.put(Constants.code, BaseGeekCallback.QUERY_FILTER_RULE_RESULT_SUCCESS);
				json.put(Constants.data, parsedResponse.raw);
				GeekManager.getInstance().onEvent(107, json);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Follows the same pattern as syncFences for the Wi-Fi rule version, with results sent as
	 * event 108. The cache is read whenever its file is enabled, with no version check, and counts
	 * only if the parsed data.value is non-empty.
	 */
	public synchronized void syncWifis() {
		if (!GeekManager.getInstance().finished) {
			reportWifiError(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_REQUIRE_INIT);
			return;
		}

		// 是否更新Wifis
		boolean enabled = BackupFiles.isEnabled("sd37404351364917524336213649504046451736504746455036",
				Config.defaultEnabled);
		if (enabled) {
			// 1.尝试从本地获取
			AuxLog.logResource(R.string.geek_sdk_log_267);
			String wifiCache = BackupFiles.read("sd37404351364917524336213649504046451736504746455036");
			if (!TextUtils.isEmpty(wifiCache)) {
				ResponseParser.ParsedResponse parsed = ResponseParser
						.parseResponse(wifiCache);
				if (null != parsed.data && !TextUtils.isEmpty(parsed.data.value)) {
					reportWifiResult(parsed);
					return;
				}
			}
		}

		// 2.没有获取到本地缓存，则重新下载
		if (wifiRequesting) {
			reportWifiError(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_RUNNING);
			return;
		}
		wifiRequesting = true;
		String stringData = ResponseParser.emptyJson();
		ClientManager.sendPlain(ApiUrls.buildUrl(Constants.wifiRequestType), stringData,
				new RequestCallback() {
					@Override
					public void onSuccess(String response) {
						wifiRequesting = false;
						if (TextUtils.isEmpty(response)) {
							reportWifiError(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_SERVER_ERROR);
							return;
						}
						ResponseParser.ParsedResponse parsed = ResponseParser
								.parseResponse(response);
						// Only a parsed code of 200 with a non-empty data.value counts as success.
						// Empty replies, missing data and other codes each map to their own
						// status.
						if (parsed.code == 200) { // http contain ok
							if (null == parsed.data) { // data is null
								reportWifiError(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_DATA_EMPTY);
							} else {
								if (TextUtils.isEmpty(parsed.data.value)) {
									reportWifiError(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_DATA_EMPTY);
									return;
								}
								// step1.耗时的操作先不做，返回结果给外面需要用的地方
								reportWifiResult(parsed);
							}
						} else { // http error
							reportWifiError(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_FAILED);
						}
					}

					@Override
					public void onFailure(Throwable error, int statusCode) {
						wifiRequesting = false;
						SdkLog.logResourceFormatted(R.string.geek_sdk_log_56, error.getMessage());
						reportWifiError(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_NETWORK_EXCEPTION);
					}
				});
	}

	/**
	 * Sends the parsed response's raw value as event 108. Both callers check data.value before
	 * calling, so no null test is made here.
	 */
	private static void reportWifiResult(ResponseParser.ParsedResponse parsedResponse) {
		try {
			final JSONObject json = new JSONObject();
			json.put(Constants.code, BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_SUCCESS);
			json.put(Constants.data, parsedResponse.raw);
			GeekManager.getInstance().onEvent(108, json);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void reportWifiError(int errorCode) {
		try {
			final JSONObject json = new JSONObject();
			json.put(Constants.code, errorCode);
			GeekManager.getInstance().onEvent(108, json);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * The payload string is built outside the try block, and buildPayload handles its own
	 * failures. The resulting string, which may be empty or just the prefix, is wrapped as
	 * data.content with the success code and sent as event 109.
	 */
	public synchronized void reportLocation(JSONObject obj) {
		final String ssidEncoded = buildPayload(obj);
		try {
			/* 1.通知 */
			AuxLog.logResourceFormatted(R.string.geek_sdk_log_222, ssidEncoded);

			/* 2.回调 */
			final JSONObject stringData = new JSONObject();
			stringData.put(Constants.content, ssidEncoded);

			final JSONObject json = new JSONObject();
			json.put(Constants.code, BaseGeekCallback.QUERY_NEARBY_POI_URL_RESULT_SUCCESS);
			json.put(Constants.data, stringData);
			GeekManager.getInstance().onEvent(109, json);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns Constants.reportPrefix followed by DeviceInfo.rsaEncrypt applied to obj's JSON text,
	 * or an empty string for null input. The caller's object is changed in place: zero coordinates
	 * are removed, and OS version, app version and the serving-cell fields are added. If any step
	 * throws, the exception is reported and only the prefix is returned.
	 */
	private synchronized String buildPayload(JSONObject obj) {
		if (null == obj) {
			return "";
		}
		final double pLat = obj.optDouble("lat");
		final double pLng = obj.optDouble("lng");
		// If either value is zero, both are dropped. A missing value reads as NaN, which fails
		// this test, so nothing is removed.
		if (pLat == 0 || pLng == 0) {
			obj.remove("lat");
			obj.remove("lng");
		}

		final StringBuilder sb = new StringBuilder(Constants.reportPrefix);
		try {
			/* 2.field OS_VERSION */
			obj.put(Constants.osVersion, DeviceInfo.getOsVersion());

			/* 3.field APP_VERSION */
			obj.put(Constants.appVersion, DeviceInfo.getVersionName());

			/* field CRID_INFO */
			final ServingCell cell = DeviceInfo.getCellInfo();
			// A serving cell with area code 0, or no cell at all, skips the mcc, mnc, lac and cid
			// fields, so the four are added together or not at all. Each value is added as a
			// string.
			if (null != cell && cell.areaCode != 0) {
				obj.put(Constants.mcc, String.valueOf(cell.mcc));
				obj.put(Constants.mnc, String.valueOf(cell.mnc));
				obj.put(Constants.lac, String.valueOf(cell.areaCode));
				obj.put(Constants.cid, String.valueOf(cell.cellId));
			}
			sb.append(DeviceInfo.rsaEncrypt(obj.toString()));
		} catch (Throwable e) {
			e.printStackTrace();
			CrashHandler.getInstance().reportException(e);
		}
		return sb.toString();
	}

	public static synchronized void reset() {
		instance = null;
	}

	/**
	 * Returns a new array holding the same input objects, modified in place, ordered by fence
	 * distance with the nearest first. It returns null for null or empty input, or on any
	 * exception, such as a non-object entry. In-fence entries get a fence distance of 0. Other
	 * entries keep an existing fenceDistance or take distance, which defaults to 0.
	 */
	JSONArray sortByFenceDistance(JSONArray indexArray) {
		try {
			if (null != indexArray && indexArray.length() != 0) {
				JSONArray newIndexArray = new JSONArray();

				List<JSONObject> list = new ArrayList<JSONObject>();
				JSONObject tmp;
				boolean inFence;
				double distance;
				int size = indexArray.length();
				for (int i = 0; i < size; i++) {
					tmp = indexArray.optJSONObject(i);
					inFence = tmp.optBoolean("inFence");
					distance = tmp.optDouble("distance", 0);
					if (inFence) {
						tmp.put("fenceDistance", 0);
					} else if (!tmp.has("fenceDistance")) {
						tmp.put("fenceDistance", distance);
					}
					list.add(tmp);
				}
				// 排序
				Collections.sort(list, new Comparator<JSONObject>() {

					@Override
					public int compare(JSONObject o1, JSONObject o2) {
						double distance1 = o1.optDouble("fenceDistance");
						double distance2 = o2.optDouble("fenceDistance");
						// Collections.sort is stable, so equal distances keep their input order.
						return Double.compare(distance1, distance2);
					}
				});
				size = list.size();
				// The helper field is removed when it was derived, meaning the entry is in a fence
				// or its value equals distance. Example: A in fence at distance 50, B at 20, and C
				// at 80 with fenceDistance 10 give keys 0, 20 and 10. The order is A, C, B, and
				// only C keeps fenceDistance.
				for (int i = 0; i < size; i++) {
					tmp = list.get(i);
					inFence = tmp.optBoolean("inFence");
					distance = tmp.optDouble("distance");
					double fenceDistance = tmp.optDouble("fenceDistance");
					// Here distance is read without a default, so an entry that lacks distance
					// reads as NaN. The equality test then fails, and that entry's fenceDistance
					// of 0 stays in the output.
					if (inFence || (distance == fenceDistance)) {
						tmp.remove("fenceDistance");
					}
					newIndexArray.put(tmp);
				}
				return newIndexArray;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
