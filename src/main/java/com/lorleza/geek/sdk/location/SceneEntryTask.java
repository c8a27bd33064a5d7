/*
 * Loads the cached shop batches and looks at the first batch's scene id. If SceneManager already
 * holds that POI, only the busy flag is cleared; otherwise the batches are reported with code
 * 5003. finishTask runs on every path.
 */
package com.lorleza.geek.sdk.location;

import android.content.Context;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.model.ScanBatch;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;

final class SceneEntryTask implements Runnable {
	final SceneManager outer;

	SceneEntryTask(SceneManager sceneManager) {
		outer = sceneManager;
	}

	@Override
	public final void run() {
		try {
			final Context context = GeekManager
					.getInstance().context;
			// Returning here still reaches the finally block, so finishTask is called even without
			// a context.
			if (context == null) {
				return;
			}
			List batches = SceneManager
					.getInstance().loadShopCache(
							context, null);
			if (batches != null
					&& batches.size() > 0) {
				String sceneId = ((ScanBatch) batches
						.get(0)).sceneId;
				if (outer.containsPoi(sceneId)) {
					SdkLog.logResourceFormatted(R.string.geek_sdk_log_638, new Object[] {
							sceneId });
					outer.busy = false;
				} else {
					outer.reportShopResult(5003, "1",
							batches, false, true);
				}
			}
		} catch (Exception e) {
			SdkLog.logResourceFormatted(R.string.geek_sdk_log_559, new Object[] {
					e.toString() });
		} finally {
			outer.finishTask();
		}
	}
}
