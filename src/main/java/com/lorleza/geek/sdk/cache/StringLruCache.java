/*
 * Pins LruCache to String keys and WifiIdentity values with its 5000-entry default.
 */
package com.lorleza.geek.sdk.cache;

import com.lorleza.geek.sdk.model.WifiIdentity;

public final class StringLruCache extends LruCache<String, WifiIdentity> {
}
