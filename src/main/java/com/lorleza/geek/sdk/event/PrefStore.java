/*
 * Reads and writes long values in one fixed preferences file through PrefsAccess; a missing key
 * reads as 0.
 */
package com.lorleza.geek.sdk.event;

import android.content.Context;

import com.lorleza.geek.sdk.thread.PrefsAccess;

public final class PrefStore {
    public static long getLong(Context context, String key) {
        return PrefsAccess.getLong(context, "sd3653364551", key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        PrefsAccess.putLong(context, "sd3653364551", key, value);
    }
}
