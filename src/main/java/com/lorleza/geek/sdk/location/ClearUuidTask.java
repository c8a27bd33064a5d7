/*
 * Runs once per clear request: builds the body, sends it with ClientManager.sendNormal and turns
 * the reply into a call of GeekManager.notifyCallback. The reporter's uuidClearing flag is the
 * state shared with LocationReporter, and each path resets it before notifying.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.payload.ClientManager;
import com.lorleza.geek.sdk.payload.BaseRequest.RequestCallback;
import com.lorleza.geek.sdk.thread.DeviceInfo;

import org.json.JSONObject;

/**
 * Posts the uuid to clear with timestamp and device id to the backup URL and reports event 118: 1
 * on errorCode 0, otherwise 2. uuidClearing is cleared on every outcome.
 */
final class ClearUuidTask implements Runnable {
	/**
	 * The uuid passed in, sent under Constants.value inside the extra object.
	 */
	final String value;
	final LocationReporter reporter;

	ClearUuidTask(LocationReporter locationReporter, String uuid) {
		this.reporter = locationReporter;
		this.value = uuid;
	}

	@Override
	public void run() {
		try {
			// post to server
			final JSONObject postObject = new JSONObject();
			// Body: the timestamp in milliseconds, the device id and an extra object carrying the
			// uuid.
			postObject.put(Constants.timestamp, System.currentTimeMillis());
			postObject.put(Constants.deviceId, DeviceInfo.getDeviceId());
			JSONObject extra = new JSONObject();
			extra.put(Constants.value, value);
			postObject.put(Constants.extra, extra);
			// Sent to the backup URL from ApiUrls; the reply is handled in the callbacks below.
			ClientManager.sendNormal(-1, ApiUrls.getInstance().getBackupUrl(),
					postObject.toString(), new RequestCallback() {

						@Override
						public void onSuccess(String response) {
							// Cleared first, so the flag is reset even when parsing the reply
							// fails.
							reporter.uuidClearing = false;
							if (TextUtils.isEmpty(response)) {
								GeekManager.getInstance().notifyCallback(false, 118, BaseGeekCallback.RESULT_FAILED);
								return;
							}
							JSONObject json;
							try {
								json = new JSONObject(response);
								int errorCode = json.optInt(Constants.errorCode);
								// A reply without errorCode reads as 0 and counts as success.
								// Empty or unparsable replies give 2.
								if (errorCode == 0) {
									GeekManager.getInstance().notifyCallback(false, 118, BaseGeekCallback.RESULT_SUCCESS);
								} else {
									GeekManager.getInstance().notifyCallback(false, 118, BaseGeekCallback.RESULT_FAILED);
								}
							} catch (Throwable e) {
								GeekManager.getInstance().notifyCallback(false, 118, BaseGeekCallback.RESULT_FAILED);
							}
						}

						@Override
						public void onFailure(Throwable error, int statusCode) {
							// A transport failure gives 2 whatever the status code.
							reporter.uuidClearing = false;
							GeekManager.getInstance().notifyCallback(false, 118, BaseGeekCallback.RESULT_FAILED);
						}
					});
		} catch (Exception e) {
			// Covers a throw while building the body or starting the send, so the flag cannot stay
			// set.
			reporter.uuidClearing = false;
			GeekManager.getInstance().notifyCallback(false, 118, BaseGeekCallback.RESULT_FAILED);
		}
	}
}
