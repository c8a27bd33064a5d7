/*
 * Handles the reply to a grouped fence query, where the data array holds one object per group and
 * each has its own result array of fences. Each non-empty result is sorted by
 * LocationReporter.sortByFenceDistance and, when the request had no items, cut to
 * Config.maxFenceCount. The rebuilt groups replace data, and the reply goes out as event 119 with
 * the key and a success code. An empty reply, a non-zero error code, missing or empty data, a
 * parse error or a network failure each produce a notifyCallback status instead, and poiQuerying
 * is cleared on every path.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.payload.BaseRequest.RequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

final class FenceSyncCallback implements RequestCallback {
	final JSONArray requestItems;
	final LocationReporter reporter;
	final String key;

	FenceSyncCallback(LocationReporter locationReporter,
			JSONArray requestItems, String key) {
		this.reporter = locationReporter;
		this.requestItems = requestItems;
		this.key = key;
	}

	@Override
	public void onSuccess(String jsonString) {
		this.reporter.poiQuerying = false;
		if (TextUtils.isEmpty(jsonString)) {
			GeekManager.getInstance().notifyCallback(119,
					BaseGeekCallback.QUERY_NEARBY_POI_PARSE_EXCEPTION, key);
			return;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			int errorCode = json.optInt(Constants.errorCode);
			if (errorCode == 0) {
				JSONArray originArray = json.optJSONArray("data");
				if (null == originArray || originArray.length() <= 0) {
					GeekManager.getInstance().notifyCallback(
							119,
							BaseGeekCallback.QUERY_NEARBY_POI_NOT_FOUND, key);
					return;
				}
				JSONArray tempArray = new JSONArray();
				JSONArray tmp;
				JSONArray newIndexArray;
				// Groups whose result is missing or empty are passed through unchanged. A group
				// entry that is not a JSON object makes getJSONObject throw, which ends as a
				// parse-exception notice.
				for (int i = 0; i < originArray.length(); ++i) {
					JSONObject origin = originArray.getJSONObject(i);
					tmp = origin.optJSONArray("result");
					newIndexArray = null;
					if (null != tmp && tmp.length() > 0) {
						newIndexArray = reporter
								.sortByFenceDistance(tmp);
						if (null == this.requestItems
								|| this.requestItems.length() == 0) {
							// Removes entries from the end, where the farthest fences sit after
							// sorting. For example, a limit of 3 with 5 results drops index 4 and
							// then index 3.
							while (newIndexArray.length() > Config.maxFenceCount) {
								newIndexArray.remove(newIndexArray.length() - 1);
							}
						}
						origin.put("result", newIndexArray);
					}
					tempArray.put(origin);
				}
				json.put("data", tempArray);
				json.remove(Constants.errorMessage);
				json.remove(Constants.errorCode);
				json.remove(Constants.extraInfo);
				json.put(Constants.code, BaseGeekCallback.QUERY_NEARBY_POI_SUCCESS);
				json.put("key", key);
				GeekManager.getInstance().onEvent(119, json);
			} else {
				GeekManager.getInstance().notifyCallback(119,
						BaseGeekCallback.QUERY_NEARBY_POI_FAILED, key);
			}
		} catch (Throwable throwable) {
			GeekManager.getInstance().notifyCallback(119,
					BaseGeekCallback.QUERY_NEARBY_POI_PARSE_EXCEPTION, key);
		}
	}

	@Override
	public void onFailure(Throwable error, int statusCode) {
		reporter.poiQuerying = false;
		GeekManager.getInstance().notifyCallback(119,
				BaseGeekCallback.QUERY_NEARBY_POI_NETWORK_EXCEPTION, key);
	}
}
