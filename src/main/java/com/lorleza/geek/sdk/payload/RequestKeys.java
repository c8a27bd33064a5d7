/*
 * JSON key names for request content and time.
 */
package com.lorleza.geek.sdk.payload;

public final class RequestKeys {
    public static final String KEY_CONTENT = "content";
    public static final String KEY_TIME = "time";
}
