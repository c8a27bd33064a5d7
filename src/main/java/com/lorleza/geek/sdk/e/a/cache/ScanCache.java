package com.lorleza.geek.sdk.e.a.cache;

import com.lorleza.geek.sdk.codec.measure.Measure;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.thread.CryptoUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scores of scanned BLE devices as the device table holds them, looked up once per id until the
 * table is synced again (clear()).
 */
public final class ScanCache {
    private static final Measure ABSENT = new Measure();
    private final Map<String, Measure> scores = new ConcurrentHashMap<>();

    public static ScanCache getInstance() {
        return Holder.getInstance();
    }

    /**
     * The score of a device id (lowercase), or null when the table does not list it.
     */
    public Measure getScore(String id) {
        Measure measure = scores.get(id);
        if (measure == null) {
            measure = DatabaseUtil.findScoreByMac(CryptoUtils.encryptXor(id));
            scores.put(id, measure == null ? ABSENT : measure);
        }
        return measure == ABSENT ? null : measure;
    }

    public void clear() {
        scores.clear();
    }

    public static final class Holder {
        private static final ScanCache instance = new ScanCache();

        public static ScanCache getInstance() {
            return instance;
        }
    }
}
