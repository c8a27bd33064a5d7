/*
 * Runnable that hands the arguments captured at construction to SceneManager.processResult on
 * whatever thread runs it.
 */
package com.lorleza.geek.sdk.location;

import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.model.ScanBatch;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;

/**
 * Processes a scan result through SceneManager. Exceptions are logged, and finishTask runs whether
 * or not processing succeeds.
 */
final class ProcessResultTask implements Runnable {
	final int code;
	final boolean flag;
	final List items;
	final String key;
	final ScanBatch batch;
	final SceneManager outer;

	ProcessResultTask(SceneManager sceneManager, int code, boolean flag,
			List items, String key, ScanBatch batch) {
		outer = sceneManager;
		this.code = code;
		this.flag = flag;
		this.items = items;
		this.key = key;
		this.batch = batch;
	}

	@Override
	public final void run() {
		try {
			outer.processResult(code, flag, items, key,
					batch);
		} catch (Exception e) {
			// Only Exception is caught here; an Error still propagates, but only after the finally
			// block has called finishTask.
			SdkLog.logResourceFormatted(R.string.geek_sdk_log_559, new Object[] { Log
					.getStackTraceString(e) });
		} finally {
			outer.finishTask();
		}
	}
}
