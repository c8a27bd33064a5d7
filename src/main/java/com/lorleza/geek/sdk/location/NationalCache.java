package com.lorleza.geek.sdk.location;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memory copy of the national points, by the type column of the points table: 1 signal points,
 * 2 page points.
 */
public final class NationalCache {
    private static final NationalCache instance = new NationalCache();
    private final Map<Integer, Object> entries = new ConcurrentHashMap<>();

    public static NationalCache getInstance() {
        return instance;
    }

    public void clearSignal() {
        entries.remove(1);
    }

    public void clearPage() {
        entries.remove(2);
    }
}
