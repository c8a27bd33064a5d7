/*
 * Turns the Wi-Fi upload reply into a shop-list event, numbered 111. A reply with code 0 and a
 * non-empty shop list is converted by PoiJsonCodec.buildShopsJson and sent with RESULT_SUCCESS. An
 * empty reply, a null or empty list, a non-zero code, a conversion error or a network failure each
 * send a notifyCallback status instead.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.payload.BaseRequest.RequestCallback;
import com.lorleza.geek.sdk.payload.PoiJsonCodec;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WifiUploadCallback implements RequestCallback {
	final LocationReporter reporter;

	WifiUploadCallback(LocationReporter locationReporter) {
		this.reporter = locationReporter;
	}

	@Override
	public void onSuccess(String jsonString) {
		if (TextUtils.isEmpty(jsonString)) {
			GeekManager.getInstance().notifyCallback(false, 111, BaseGeekCallback.QUICK_SCENE_RESULT_DATA_EMPTY);
			return;
		}
		// Parsing is delegated to PoiJsonCodec.parseResponse, and only its code and shops fields
		// are read here.
		PoiJsonCodec.ShopResponse response = PoiJsonCodec.parseResponse(jsonString);
		if (response.code == 0) {
			List shops = response.shops;
			if (shops == null) {
				GeekManager.getInstance().notifyCallback(false, 111, BaseGeekCallback.QUICK_SCENE_RESULT_DATA_EMPTY);
			} else if (shops.size() > 0) {
				try {
					JSONArray data = PoiJsonCodec.buildShopsJson(shops, true, true);
					JSONObject json = new JSONObject();
					json.put(Constants.code, BaseGeekCallback.RESULT_SUCCESS);
					json.put(Constants.data, data);
					// When GeekManager reports active, the built result is dropped, and neither an
					// event nor a status is sent for this reply.
					if (GeekManager.getInstance().active) {
						return;
					}
					GeekManager.getInstance().onEvent(111, json);
				} catch (Throwable e) {
					e.printStackTrace();
					GeekManager.getInstance().notifyCallback(false, 111, BaseGeekCallback.QUICK_SCENE_RESULT_PARSE_EXCEPTION);
				}
			} else {
				GeekManager.getInstance().notifyCallback(false, 111, BaseGeekCallback.QUICK_SCENE_RESULT_DATA_EMPTY);
			}
		} else {
			GeekManager.getInstance().notifyCallback(false, 111, BaseGeekCallback.RESULT_FAILED);
		}
	}

	@Override
	public void onFailure(Throwable error, int statusCode) {
		GeekManager.getInstance().notifyCallback(false, 111, BaseGeekCallback.QUICK_SCENE_RESULT_SERVER_ERROR);
	}
}
