/*
 * Mutable key and value holder; both fields start null.
 */
package com.lorleza.geek.sdk.model;

/**
 * 字符串对
 */
public final class StringPair {
    public String key;
    public String value;
}
