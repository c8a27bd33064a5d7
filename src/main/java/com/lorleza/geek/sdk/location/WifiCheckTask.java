/*
 * Scans a Wi-Fi list for an access point that the cache ties to a shop which has a fence and is
 * not yet known to SceneManager. The first such hit stops the scan and restarts locating through
 * the tracker. Samples with no cached shopId, a POI already held or no fence are skipped with a
 * log. A null list throws, and the swallowed exception ends the task.
 */
package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.model.ScanSample;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.List;

final class WifiCheckTask implements Runnable {
    final LocationTracker tracker;
    final List<ScanSample> wifis;

    WifiCheckTask(LocationTracker locationTracker, List<ScanSample> list) {
        tracker = locationTracker;
        wifis = list;
    }

    @Override
    public final void run() {
        try {
            boolean matchFound = false;
            for (ScanSample s : wifis) {
                String ssid = s.ssid;
                String bssid = s.bssid;
                int channel = s.channel;
                // The BSSID is normalised before lookup, so AA:BB:CC:00:11:22 becomes
                // aabbcc001122. A null bssid throws, and the swallowed exception ends the whole
                // scan without locating.
                String bssidHash = bssid.toLowerCase().replace(":", "");
                String shopId = ApCacheManager.getInstance().getStoredValue(ssid, bssidHash);
                if (!TextUtils.isEmpty(shopId)) {
                    if (SceneManager.getInstance().containsPoi(shopId)) {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_405, shopId);
                        SceneManager.getInstance();
                    } else if (!FenceManager.getInstance().hasFence(shopId)) {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_406, shopId);
                    } else {
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_407, ssid, bssidHash, channel, shopId);
                        SceneManager.getInstance();
                        matchFound = true;
                        break;
                    }
                }
            }
            if (matchFound) {
                tracker.startLocating();
            } else {
                SdkLog.logResource(R.string.geek_sdk_log_404);
                SceneManager.getInstance();
            }
        } catch (Exception ignored) {
        }
    }
}
