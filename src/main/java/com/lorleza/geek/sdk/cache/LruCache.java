/*
 * Keeps key/value pairs in a map whose entries also form a doubly linked list, ordered from eldest
 * (least recently used) at the head to newest at the tail. Both get and put move the touched entry
 * to the tail. Before put inserts a new key into a full cache, it unlinks the head and removes it
 * from the map. The public methods are synchronized, so they serialise access to the shared map
 * and both list ends; the private helpers rely on that lock. Any exception in a step is sent to
 * CrashHandler and swallowed, and the method returns its default.
 */
package com.lorleza.geek.sdk.cache;

import android.util.ArrayMap;

import com.lorleza.geek.sdk.location.CrashHandler;

import java.util.Map;

public class LruCache<K, V> {

    /**
     * Eviction starts once the map holds this many keys. For example, with maxSize 3 and three
     * keys stored, putting a fourth key first removes the eldest, so the size stays at 3.
     */
    public int maxSize = 5000;

    private final Map<K, LruEntry<K, V>> entries;

    /**
     * Both ends are null together only when the list is empty; a single entry is both eldest and
     * newest.
     */
    private LruEntry<K, V> eldest = null;
    private LruEntry<K, V> newest = null;

    public LruCache(int maxSize) {
        this.entries = new ArrayMap<K, LruEntry<K, V>>();
        this.maxSize = maxSize;
    }

    public LruCache() {
        this(5000);
    }

    /**
     * Detaches the entry from the list but not from the map, and returns its key so evict can drop
     * the map entry. The entry's own prev and next fields are left as they were.
     */
    private K unlink(LruEntry<K, V> entry) {

        try {
            if (entry == newest) {
                newest = newest.prev;
                if (entry == eldest) {
                    eldest = null;
                } else {
                    newest.next = null;
                }
            } else if (entry == eldest) {
                eldest = eldest.next;
                eldest.prev = null;
            } else {
                entry.prev.next = entry.next;
                entry.next.prev = entry.prev;
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }

        return entry.key;
    }

    /**
     * On an empty list the entry becomes both ends; otherwise it is linked after the current
     * newest.
     */
    private void addLast(LruEntry<K, V> entry) {

        try {
            if (null != newest) {
                newest.next = entry;
                entry.prev = newest;
                entry.next = null;
            }

            newest = entry;
            if (eldest == null) {
                eldest = entry;
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }

    }

    private void moveToLast(LruEntry<K, V> entry) {

        try {
            // An entry that is already newest stays put, which also keeps a lone entry from being
            // unlinked and emptying the list.
            if (entry == newest) {
                return;
            }

            unlink(entry);
            addLast(entry);
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }

    }

    public final synchronized LruEntry<K, V> put(K key, V value) {
        LruEntry<K, V> result = null;

        try {
            // Only a key that is not yet stored can evict, so updating an existing key never
            // shrinks the cache. The evicted entry, or null, is returned to the caller.
            result = entries.containsKey(key) ? null : evict();

            final LruEntry<K, V> e = entries.get(key);
            if (e == null) {
                final LruEntry<K, V> entry = new LruEntry<K, V>(key, value);
                addLast(entry);
                entries.put(key, entry);
            } else {
                e.value = value;
                moveToLast(e);
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }

        return result;
    }

    private LruEntry<K, V> evict() {
        LruEntry<K, V> result = null;

        try {
            // Uses >= so that room is made for the one key about to be added.
            if (entries.size() >= maxSize) {
                K k = unlink(eldest);
                result = entries.remove(k);
            }
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }

        return result;
    }

    public final synchronized V get(K key) {
        LruEntry<K, V> entry = null;

        try {
            entry = entries.get(key);

            if (entry == null) {
                return null;
            }

            // A read counts as a use, so a key that is read often survives eviction.
            moveToLast(entry);
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }

        if (entry == null) {
            return null;
        }

        return entry.value;
    }

    public final synchronized void clear() {
        entries.clear();

        newest = null;
        eldest = null;
    }

}
