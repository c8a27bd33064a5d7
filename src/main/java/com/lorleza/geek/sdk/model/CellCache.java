package com.lorleza.geek.sdk.model;

import com.lorleza.geek.sdk.cache.LruCache;

/**
 * 基站缓存
 */
public final class CellCache {
    /**
     * Shared cache of CellStat entries keyed by integer, built with capacity 30.
     */
    public final LruCache<Integer, CellStat> cache = new LruCache<>(30);
}
