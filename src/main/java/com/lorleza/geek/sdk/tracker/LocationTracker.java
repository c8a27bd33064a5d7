package com.lorleza.geek.sdk.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorleza.geek.sdk.listener.LocationResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The GPS locator: one-shot fixes through LocationManager with a timeout, the last known fix,
 * and the last fix this process received.
 */
public final class LocationTracker {
    private static volatile LocationTracker instance;
    public volatile boolean requesting;
    public double latitude;
    public double longitude;
    public long locationTime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocationTracker() {
    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            synchronized (LocationTracker.class) {
                if (instance == null) {
                    instance = new LocationTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Asks for one fix. useLastKnown answers at once with a last known fix when there is one;
     * useNetwork asks the network provider besides GPS. The first fix goes to onLocationChanged;
     * no fix within timeoutMs, or no provider to ask, gives onLocationReset.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(Context context, boolean useLastKnown, boolean useNetwork, long timeoutMs,
                                final LocationResultListener listener) {
        if (useLastKnown) {
            Location last = getLastKnownLocation(context, null);
            if (last != null) {
                onFix(last);
                listener.onLocationChanged(last.getProvider(), last);
                return;
            }
        }
        final LocationManager manager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (manager != null) {
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (useNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
        }
        if (providers.isEmpty()) {
            listener.onLocationReset();
            return;
        }
        requesting = true;
        final boolean[] done = new boolean[1];
        final LocationListener[] updates = new LocationListener[1];
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                synchronized (done) {
                    if (done[0]) {
                        return;
                    }
                    done[0] = true;
                }
                manager.removeUpdates(updates[0]);
                requesting = false;
                listener.onLocationReset();
            }
        };
        updates[0] = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                synchronized (done) {
                    if (done[0]) {
                        return;
                    }
                    done[0] = true;
                }
                handler.removeCallbacks(timeout);
                manager.removeUpdates(this);
                onFix(location);
                requesting = false;
                listener.onLocationChanged(location.getProvider(), location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, 0L, 0f, updates[0], Looper.getMainLooper());
            }
            handler.postDelayed(timeout, timeoutMs);
        } catch (Exception e) {
            handler.removeCallbacks(timeout);
            timeout.run();
        }
    }

    /**
     * The newest last known fix of the given provider, or of all providers when it is null.
     */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation(Context context, String provider) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            if (provider != null) {
                return manager.getLastKnownLocation(provider);
            }
            Location best = null;
            for (String name : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(name);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {latitude, longitude} of the last fix received, or null before the first.
     */
    public double[] getLastLatLon() {
        if (locationTime == 0L) {
            return null;
        }
        return new double[]{latitude, longitude};
    }

    /**
     * "longitude,latitude" of the last fix when it is at most maxAge ms older than now, else "".
     */
    public String getLocationString(long now, long maxAge) {
        if (locationTime == 0L || now - locationTime > maxAge) {
            return "";
        }
        return longitude + "," + latitude;
    }

    /**
     * The city code used as a key; surrounding blanks are dropped. A name given as its code
     * (adcode) stays as it is; since the tree holds no table from names to codes, any other name
     * gives a code of its own, the same for every spelling that differs only in case.
     */
    public String normalizeCityName(String cityName) {
        if (TextUtils.isEmpty(cityName)) {
            return "";
        }
        String code = cityName.trim();
        return TextUtils.isDigitsOnly(code) ? code : String.valueOf(code.toLowerCase(Locale.ROOT).hashCode() & Integer.MAX_VALUE);
    }

    private void onFix(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        locationTime = location.getTime();
    }
}
