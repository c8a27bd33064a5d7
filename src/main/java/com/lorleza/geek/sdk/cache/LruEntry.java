package com.lorleza.geek.sdk.cache;

/**
 * Interior class: its hashCode() and equals() methods are not override.
 */
public final class LruEntry<K, V> {

    public LruEntry<K, V> prev;
    public LruEntry<K, V> next;

    public K key;
    public V value;

    public LruEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
