/*
 * Delivers one location result, posted from requestFix onto handler 0, to whichever callback of
 * the owning tracker is live. While locating is set and locationCallback exists, that callback
 * gets it. Otherwise secondaryCallback gets it, but only when fences is non-empty; with neither,
 * the result is dropped. A null location becomes onFailure, and any exception is logged with its
 * stack trace rather than rethrown.
 */
package com.lorleza.geek.sdk.location;

import android.location.Location;
import android.util.Log;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.thread.SdkLog;

final class DispatchTask implements Runnable {
    final Location location;
    final LocationTracker tracker;

    DispatchTask(LocationTracker locationTracker, Location value) {
        tracker = locationTracker;
        location = value;
    }

    @Override
    public final void run() {
        try {
            LocationTracker owner = tracker;
            Location value = location;
            if (owner.locating && owner.locationCallback != null) {
                if (value != null) {
                    owner.locationCallback.onLocation(value);
                } else {
                    owner.locationCallback.onFailure();
                }
            } else if (owner.fences != null && !owner.fences.isEmpty() && owner.secondaryCallback != null) {
                if (value != null) {
                    owner.secondaryCallback.onLocation(value);
                } else {
                    owner.secondaryCallback.onFailure();
                }
            }
        } catch (Exception e) {
            SdkLog.logResourceFormatted(R.string.geek_sdk_log_843, "LCK", Log.getStackTraceString(e));
        }
    }

}
