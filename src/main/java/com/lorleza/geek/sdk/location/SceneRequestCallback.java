package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.payload.BaseRequest;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;

/**
 * On success, passes the JSON with the captured code, flag and items on to SceneManager. On
 * failure, it clears SceneManager's busy flag, ends a pending beacon report and logs the error.
 */
final class SceneRequestCallback implements BaseRequest.RequestCallback {
	final int code;
	final boolean flag;
	final List items;
	final SceneManager outer;

	SceneRequestCallback(SceneManager sceneManager, int code, boolean flag,
			List items) {
		outer = sceneManager;
		this.code = code;
		this.flag = flag;
		this.items = items;
	}

	@Override
	public final void onSuccess(String jsonStr) {
		outer.onSceneResponse(jsonStr, code,
				flag, items);
	}

	@Override
	public final void onFailure(Throwable t, int errorCode) {
		ApiUrls.getInstance();
		ApiUrls.disableLogging();
		outer.releaseReport();
		SdkLog.logResourceFormatted(R.string.geek_sdk_log_444, new Object[] {
				t.toString()});
	}
}
