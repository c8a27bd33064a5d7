/*
 * Location listener that passes each new coordinate to GeekManager.resetSync, and passes null when
 * the location is reset.
 */
package com.lorleza.geek.sdk.location;

import android.location.Location;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.listener.LocationResultListener;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;

final class LocationSyncListener implements LocationResultListener {
    private final GeekManager owner;

    LocationSyncListener(final GeekManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(final String coordinate, final Location location) {
        try {
            // An exception from resetSync is printed and sent to CrashHandler so it does not reach
            // the location source.
            owner.resetSync(coordinate);
        } catch (final Exception e) {
            e.printStackTrace();
            CrashHandler.getInstance().reportException(e);
        }
    }

    @Override
    public void onLocationReset() {
        SdkLog.logResource(R.string.geek_sdk_log_154);
        AuxLog.logResource(R.string.geek_sdk_log_154);
        // Unlike onLocationChanged, this call has no try/catch, so an exception from resetSync
        // propagates to the caller.
        owner.resetSync(null);
    }
}
