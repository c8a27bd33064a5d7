/*
 * Holds one access point observation with its signal, channel and bandwidth, plus an age that is
 * computed at construction only when Config.scanAgeMode is 1 and is 0 otherwise.
 */
package com.lorleza.geek.sdk.model;

import android.os.SystemClock;

import com.lorleza.geek.sdk.config.Config;

public final class ScanSample {
    public String ssid;
    public String bssid;
    public int level;
    public int bandwidth;
    public int channel;
    public long elapsedSeconds;

    public ScanSample(String ssid, String bssid, int level, int channel, int bandwidth, long elapsedMicros) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
        this.channel = channel;
        this.bandwidth = bandwidth;

        // The field named elapsedSeconds receives the millisecond result of elapsedSince.
        long currentTime = Config.scanAgeMode == 1 ? elapsedSince(elapsedMicros) : 0L;
        this.elapsedSeconds = currentTime;
    }

    // Time since the given microsecond timestamp, in milliseconds of elapsed realtime.
    private static long elapsedSince(long elapsedMicros) {
        try {
            // The microsecond timestamp is divided by 1000 to match elapsedRealtime. At 50000 ms
            // with a timestamp of 45000000 µs, the age is 5000. Any exception gives 0.
            return SystemClock.elapsedRealtime() - elapsedMicros / 1000L;
        } catch (Exception ex) {
            return 0L;
        }
    }
}
