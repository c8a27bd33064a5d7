package com.lorleza.geek.sdk.location;

import com.lorleza.geek.sdk.model.WifiIdentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memory store in front of the Wi-Fi identity table, keyed by "version_bssid": entries found in
 * the database and keys known to be absent from it.
 */
public final class WifiIdentityStore {
    public final Map<String, WifiIdentity> knownEntries = new ConcurrentHashMap<>();
    public final Map<String, WifiIdentity> missingEntries = new ConcurrentHashMap<>();

    public WifiIdentity getEntry(String key) {
        return knownEntries.get(key);
    }

    /**
     * Forgets every lookup, so the next ones read the database again after it changed.
     */
    public void resetExpiry() {
        knownEntries.clear();
        missingEntries.clear();
    }

    public static final class InstanceHolder {
        private static final WifiIdentityStore instance = new WifiIdentityStore();

        public static WifiIdentityStore getInstance() {
            return instance;
        }
    }
}
