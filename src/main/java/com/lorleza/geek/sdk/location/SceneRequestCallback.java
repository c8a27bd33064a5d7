package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.payload.BaseRequest;
import com.lorleza.geek.sdk.thread.Logger3;

import java.util.List;

/**
 * On success, passes the JSON with the captured code, flag and items on to SceneManager. On
 * failure, it turns off ApiUrls logging and only logs the error.
 */
final class SceneRequestCallback implements BaseRequest.Callback2 {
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
		SceneManager.access$200(outer, jsonStr, code,
				flag, items);
	}

	@Override
	public final void onFailure(Throwable t, int errorCode) {
		ApiUrls.getInstance();
		ApiUrls.disableLogging();
		Logger3.log(R.string.geek_sdk_log_444, new Object[] {
				t.toString()});
	}
}
