/*
 * Location listener that first resets GeekManager's upload task and then has CellManager upload
 * the position: the fix as WGS84 longitude and latitude, or zeros with no coordinate system on
 * reset.
 */
package com.lorleza.geek.sdk.location;

import android.location.Location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.listener.LocationResultListener;
import com.lorleza.geek.sdk.thread.SdkLog;

/**
 * 用于监测GPS变化的监听器
 */
public final class LocationUpdateListener implements LocationResultListener {
    private final GeekManager owner;

    public LocationUpdateListener(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(String coordinate, final Location location) {
        owner.resetUploadTask();
        // location is dereferenced with no null check, so this callback needs a non-null Location.
        SdkLog.logResourceFormatted(R.string.geek_sdk_log_683, location.getLongitude(), location.getLatitude());
        CellManager.getInstance().uploadLocation(location.getLongitude(), location.getLatitude(), "WGS84", null);
    }

    @Override
    public void onLocationReset() {
        owner.resetUploadTask();
        SdkLog.logResource(R.string.geek_sdk_log_684);
        CellManager.getInstance().uploadLocation(0, 0, null, null);
    }
}
