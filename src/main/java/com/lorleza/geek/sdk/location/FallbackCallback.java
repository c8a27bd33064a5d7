/*
 * Handles results that DispatchTask routes to the tracker when no locating request is active. A
 * fix goes straight to processLocation. A failure first tries a recent cached fix, and otherwise
 * counts toward dropping every fence. The failCount it increments lives on the tracker, and
 * processLocation and reset zero it, so only consecutive failures add up.
 */
package com.lorleza.geek.sdk.location;

import android.location.Location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.thread.SdkLog;

final class FallbackCallback extends LocationTracker.LocationCallback {
    final LocationTracker tracker;

    FallbackCallback(LocationTracker locationTracker) {
        super();
        tracker = locationTracker;
    }

    @Override
    public final void onLocation(Location loc) {
        tracker.processLocation(loc);
    }

    @Override
    public final void onFailure() {
        Location lastLoc = null;
        if (tracker.fences != null && tracker.fences.size() != 0) {
            Location tmpLoc = com.lorleza.geek.sdk.tracker.LocationTracker.getInstance().getLastKnownLocation(GeekManager.getInstance().context, null);
            if (tmpLoc != null) {
                final long timeout = LocationTracker.getCacheTimeout();
                final long elapsed = System.currentTimeMillis() - tmpLoc.getTime();
                // Age check against getCacheTimeout, 120000 ms by default: a fix 90000 ms old is
                // processed as if fresh, while one 150000 ms old is ignored.
                if (elapsed < timeout) {
                    SdkLog.logMessage("成功获取到历史有效经纬度：" + tmpLoc.getLongitude() + "," + tmpLoc.getLatitude() + ",毫秒 : " + elapsed);
                    lastLoc = tmpLoc;
                } else {
                    SdkLog.logMessage("getLastKnownLocation获取到经纬度超过" + timeout + ",毫秒 : " + elapsed);
                }
            }
        }
        if (lastLoc != null) {
            tracker.processLocation(lastLoc);
            return;
        }

        tracker.failCount++;
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_357, tracker.failCount);
        // Failures 1 and 2 only log; the third consecutive failure zeroes the count and clears all
        // fences and their states.
        if (tracker.failCount <= 2) {
            SdkLog.logResource(R.string.geek_sdk_log_383);
            return;
        }
        tracker.failCount = 0;
        SdkLog.logResource(R.string.geek_sdk_log_384);
        tracker.fenceStates.clear();
        tracker.fences.clear();
        tracker.defaultAccuracy = Config.DEFAULT_ACCURACY;
    }

}
