package com.lorleza.geek.sdk.location;

/**
 * Whether a sensor-driven recognition is running; passive fixes are not fed while it is.
 */
public final class SensorUtil {
    private static final SensorUtil instance = new SensorUtil();
    public volatile boolean active;

    public static SensorUtil getInstance() {
        return instance;
    }
}
