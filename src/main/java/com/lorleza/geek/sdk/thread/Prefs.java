/*
 * Static wrappers over the package-named private SharedPreferences file obtained through
 * PrefsAccess. Writes use apply, so they are queued rather than written synchronously. With a null
 * context, writes do nothing and reads return null, 0 or false instead of the caller's default.
 */
package com.lorleza.geek.sdk.thread;

import android.content.Context;

public final class Prefs {
    public static void putString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        PrefsAccess.getPrefs(context, null).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        if (context == null) {
            return;
        }
        PrefsAccess.getPrefs(context, null).edit().putInt(key, value).apply();
    }

    /**
     * Routed through PrefsAccess.putLong, which opens the same package-named file as the other
     * methods.
     */
    public static void putLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        PrefsAccess.putLong(context, null, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return;
        }
        PrefsAccess.getPrefs(context, null).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        if (context == null) {
            return null;
        }
        return PrefsAccess.getPrefs(context, null).getString(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        if (context == null) {
            return 0;
        }
        return PrefsAccess.getPrefs(context, null).getInt(key, defaultValue);
    }

    /**
     * Reads a long and reinterprets its bits as a double, so the value must have been stored
     * through putLong as Double.doubleToRawLongBits. The default is encoded the same way, so it
     * comes back unchanged.
     */
    public static double getDouble(Context context, String key, double defaultValue) {
        if (context == null) {
            return 0.0d;
        }
        return Double.longBitsToDouble(PrefsAccess.getPrefs(context, null).getLong(key, Double.doubleToRawLongBits(defaultValue)));
    }

    public static long getLong(Context context, String key, long defaultValue) {
        if (context == null) {
            return 0;
        }
        return PrefsAccess.getLong(context, null, key, defaultValue);
    }

    /**
     * Missing keys read as false; this method takes no default.
     */
    public static boolean getBoolean(Context context, String key) {
        if (context == null) {
            return false;
        }
        return PrefsAccess.getPrefs(context, null).getBoolean(key, false);
    }
}
