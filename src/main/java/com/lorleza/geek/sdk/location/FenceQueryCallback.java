/*
 * Handles the server reply to a nearby-fence query for one request key, and clears the reporter's
 * poiQuerying flag before anything else. A successful reply has its data array reordered by
 * LocationReporter.sortByFenceDistance. It is trimmed to Config.maxFenceCount when the request
 * carried no items, stripped of its error fields and sent as event 113 with the key. Every other
 * outcome goes through notifyCallback with the same event and key, plus a status code that names
 * the failure.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.payload.BaseRequest.RequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

final class FenceQueryCallback implements RequestCallback {
	final JSONArray requestItems;
	final LocationReporter reporter;
	final String key;

	FenceQueryCallback(LocationReporter locationReporter,
			JSONArray requestItems, String key) {
		this.reporter = locationReporter;
		this.requestItems = requestItems;
		this.key = key;
	}

	@Override
	public void onSuccess(String jsonString) {
		reporter.poiQuerying = false;
		if (TextUtils.isEmpty(jsonString)) {
			GeekManager.getInstance().notifyCallback(113,
					BaseGeekCallback.QUERY_NEARBY_POI_PARSE_EXCEPTION, key);
			return;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			int errorCode = json.optInt(Constants.errorCode);
			if (errorCode == 0) {
				JSONArray originArray = json.optJSONArray("data");
				if (null == originArray) {
					GeekManager.getInstance().notifyCallback(
							113,
							BaseGeekCallback.QUERY_NEARBY_POI_NOT_FOUND, key);
					return;
				}
				JSONArray newIndexArray = reporter
						.sortByFenceDistance(originArray);
				if (null == newIndexArray || newIndexArray.length() <= 0) {
					GeekManager.getInstance().notifyCallback(
							113,
							BaseGeekCallback.QUERY_NEARBY_POI_NOT_FOUND, key);
					return;
				}
				// Trimming applies only when no request items were given; with items, the whole
				// sorted list is returned. Example: with a limit of 3, five sorted entries and no
				// items, the loop copies indices 0 to 2, which are the three nearest fences.
				if (null == requestItems || this.requestItems.length() == 0) {
					if (newIndexArray.length() >= Config.maxFenceCount) {
						JSONArray trimedIndexArray = new JSONArray();
						for (int i = 0; i < Config.maxFenceCount; i++) {
							trimedIndexArray.put(newIndexArray
									.optJSONObject(i));
						}
						json.put(Constants.data, trimedIndexArray);
					} else {
						json.put(Constants.data, newIndexArray);
					}
				} else {
					json.put(Constants.data, newIndexArray);
				}
				// The reply object itself becomes the event payload, so the server's error fields
				// are removed and replaced by the success code and the request key.
				json.remove(Constants.errorMessage);
				json.remove(Constants.errorCode);
				json.remove(Constants.extraInfo);
				json.put(Constants.code, BaseGeekCallback.QUERY_NEARBY_POI_SUCCESS);
				json.put("key", key);
				GeekManager.getInstance().onEvent(113, json);
			} else {
				GeekManager.getInstance().notifyCallback(113,
						BaseGeekCallback.QUERY_NEARBY_POI_FAILED, key);
			}
		} catch (Throwable throwable) {
			// Any JSON error inside the try block, including one thrown by put, ends as a
			// parse-exception notice for this key.
			GeekManager.getInstance().notifyCallback(113,
					BaseGeekCallback.QUERY_NEARBY_POI_PARSE_EXCEPTION, key);
		}
	}

	@Override
	public void onFailure(Throwable error, int statusCode) {
		reporter.poiQuerying = false;
		GeekManager.getInstance().notifyCallback(113,
				BaseGeekCallback.QUERY_NEARBY_POI_NETWORK_EXCEPTION, key);
	}
}
