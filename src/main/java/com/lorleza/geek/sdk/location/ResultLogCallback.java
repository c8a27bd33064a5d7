/*
 * Request callback that only logs the outcome of a request, tagging each success with the label
 * captured at construction.
 */
package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.payload.BaseRequest;
import com.lorleza.geek.sdk.thread.SdkLog;

import org.json.JSONObject;

final class ResultLogCallback implements BaseRequest.RequestCallback {
	final String label;
	final SceneManager outer;

	ResultLogCallback(SceneManager sceneManager, String label) {
		outer = sceneManager;
		this.label = label;
	}

	@Override
	public final void onSuccess(String jsonStr) {
		try {
			JSONObject jsonResult = new JSONObject(
					jsonStr);
			// optInt defaults to -1, so a response without the code key counts as a failure and
			// its message is logged instead.
			if (jsonResult.optInt(Constants.CODE_KEY,
					-1) == 0) {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_593, new Object[] {
						label });
			} else {
				SdkLog.logResourceFormatted(R.string.geek_sdk_log_594, new Object[] {
						jsonResult.optString(
								Constants.MESSAGE_KEY) });
			}
		} catch (Exception e) {
			// JSON parse errors from a malformed body are printed rather than passed on to the
			// caller.
			e.printStackTrace();
		}
	}

	@Override
	public final void onFailure(Throwable t,
			int errorCode) {
		// Logs the label and error code; the Throwable itself is not logged.
		SdkLog.logResourceFormatted(R.string.geek_sdk_log_595, new Object[] {
				label, Integer.valueOf(errorCode) });
	}
}
