package com.lorleza.geek.sdk.listener;

import android.location.Location;

/**
 * Called with the provider name and the fix, or reset when no fix comes.
 */
public interface LocationResultListener {
    void onLocationChanged(String provider, Location location);

    void onLocationReset();
}
