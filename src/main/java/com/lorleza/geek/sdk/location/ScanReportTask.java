/*
 * Runs SceneManager.reportScan off the caller's thread; on failure, it may reset and restart shop
 * entry before logging the stack trace.
 */
package com.lorleza.geek.sdk.location;

import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.model.ScanReport;
import com.lorleza.geek.sdk.thread.SdkLog;

final class ScanReportTask implements Runnable {
	final int code;
	final ScanReport report;
	final SceneManager outer;

	ScanReportTask(SceneManager sceneManager, int code, ScanReport report) {
		outer = sceneManager;
		this.code = code;
		this.report = report;
	}

	@Override
	public final void run() {
		try {
			outer.reportScan(code,
					report);
		} catch (Exception e) {
			// Recovery only runs when entryMap exists and is empty; a null or non-empty map skips
			// straight to logging.
			if (outer.entryMap != null
					&& outer.entryMap.size() == 0) {
				outer.resetState();
				outer.restartEnterShop();
				SdkLog.logResource(R.string.geek_sdk_log_44);
			}
			SdkLog.logResourceFormatted(R.string.geek_sdk_log_918, new Object[] {
					Log.getStackTraceString(e) });
		}
	}
}
