/*
 * Builds a nearby-POI request from the device's current Wi-Fi scan and cell codes, sends it to the
 * host URL and reports the outcome as event 113. The base report is created with zero coordinates.
 * A sdkInfo object then collects the scanned networks and cell codes and is attached under
 * ReportBuilder.keySdkInfo. The reply handler accepts only error code 0 with a non-empty data
 * array. Every path, including a failure while building the request, clears the reporter's
 * poiQuerying flag.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.model.CellEntry;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.payload.BaseRequest.RequestCallback;
import com.lorleza.geek.sdk.payload.ReportBuilder;
import com.lorleza.geek.sdk.thread.DeviceInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationPayloadTask implements Runnable {
	final LocationReporter reporter;

	LocationPayloadTask(LocationReporter locationReporter) {
		this.reporter = locationReporter;
	}

	@Override
	public void run() {
		try {
			final JSONObject obj = ReportBuilder.buildFullInfo(DeviceInfo.getDeviceId(),
					0d, 0d, 0L);
			final JSONObject sdkInfoObj = new JSONObject();
			final JSONArray wifiObj = new JSONArray();
			// The scan list is read with argument 0. When it is null or empty, neither the wifis
			// array nor osVersion is added to sdkInfo.
			List<ScanSample> list = WifiScanner.getInstance().getWifiList(0);
			if (null != list && !list.isEmpty()) {
				JSONObject sdkInfoSubObj;
				for (ScanSample wa : list) {
					sdkInfoSubObj = new JSONObject();
					sdkInfoSubObj.put(Constants.ssid, wa.ssid);
					sdkInfoSubObj.put(Constants.bssid, wa.bssid);
					sdkInfoSubObj.put(Constants.channel, wa.channel);
					wifiObj.put(sdkInfoSubObj);
				}
				sdkInfoObj.put(Constants.wifis, wifiObj);
				/* sdkInfo --> osVersion */
				sdkInfoObj.put(Constants.osVersion, DeviceInfo.getOsVersion());
			}
			JSONArray cellArray = new JSONArray();
			List<CellEntry> cellInfos = CellManager.getInstance().getCurrentCells(false,
					false);
			// Only non-empty cell codes are sent. The cells key is still added whenever at least
			// one cell is returned, so cells whose codes are all empty yield an empty array.
			if (cellInfos.size() > 0) {
				String cidStr;
				for (CellEntry ci : cellInfos) {
					cidStr = ci.cellCode;
					if (!TextUtils.isEmpty(cidStr)) {
						cellArray.put(cidStr);
					}
				}
				sdkInfoObj.put(Constants.cells, cellArray);
			}
			obj.put(ReportBuilder.keySdkInfo, sdkInfoObj);
			ClientManager.sendNormal(-1, ApiUrls.getInstance().getHostUrl(), obj.toString(),
					new RequestCallback() {

						@Override
						public void onSuccess(String data) {
							reporter.poiQuerying = false;
							if (!TextUtils.isEmpty(data)) {
								try {
									JSONObject json = new JSONObject(data);
									// On success the reply itself becomes the event payload, after
									// its error fields are removed and a success code is set.
									// Unlike the fence callbacks, no request key is attached, and
									// failures use the notifyCallback overload without a key.
									if (json.optInt(Constants.errorCode) == 0) {
										JSONArray wifis = json.optJSONArray("data");
										if (null != wifis && wifis.length() > 0) {
											json.remove(Constants.errorCode);
											json.remove(Constants.errorMessage);
											json.remove(Constants.errorInfo);
											json.put(Constants.code, BaseGeekCallback.QUERY_NEARBY_POI_SUCCESS);
											GeekManager.getInstance().onEvent(113, json);
										} else {
											GeekManager.getInstance().notifyCallback(false, 113,
													BaseGeekCallback.QUERY_NEARBY_POI_NOT_FOUND);
										}
									} else {
										GeekManager.getInstance().notifyCallback(false, 113,
												BaseGeekCallback.QUERY_NEARBY_POI_FAILED);
									}

								} catch (Throwable e) {
									GeekManager.getInstance().notifyCallback(false,
											113, BaseGeekCallback.QUERY_NEARBY_POI_PARSE_EXCEPTION);
								}
							} else {
								GeekManager.getInstance().notifyCallback(false, 113,
										BaseGeekCallback.QUERY_NEARBY_POI_PARSE_EXCEPTION);
							}
						}

						@Override
						public void onFailure(Throwable throwable, int statusCode) {
							reporter.poiQuerying = false;
							GeekManager.getInstance().notifyCallback(false, 113,
									BaseGeekCallback.QUERY_NEARBY_POI_NETWORK_EXCEPTION);
						}
					});
		} catch (Exception e) {
			// Cleared here too, so a failure while building the request does not leave
			// poiQuerying set.
			reporter.poiQuerying = false;
			GeekManager.getInstance().notifyCallback(false, 113,
					BaseGeekCallback.QUERY_NEARBY_POI_EXCEPTION);
			CrashHandler.getInstance().reportException(e);
		}
	}
}
