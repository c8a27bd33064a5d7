/*
 * Plain holder of per-shop switches plus one interval; every switch starts false and the interval
 * 0 until assigned.
 */
package com.lorleza.geek.sdk.model;

/**
 * Per-shop switches read from the shop's config object.
 */
public final class ApConfig {
    public boolean parseCategory;
    public boolean notifyEnabled;
    public boolean popupEnabled;
    public boolean voiceEnabled;
    public boolean vibrateEnabled;
    public boolean autoConnect;
    public boolean displayEnabled;
    public boolean recommendEnabled;
    public boolean couponEnabled;
    public boolean soundEnabled;
    public boolean floatEnabled;
    public boolean reportEnabled;
    public boolean cacheEnabled;
    public boolean needFill;
    public long checkInterval;
}
