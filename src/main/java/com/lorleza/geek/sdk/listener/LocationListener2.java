package com.lorleza.geek.sdk.listener;

import android.location.Location;

/**
 * Called with a string key and a location, and when location is reset.
 */
public interface LocationListener2 {
    void onLocationChanged(String str, Location location);

    void onLocationReset();
}
