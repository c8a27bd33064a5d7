/*
 * Opens a private SharedPreferences file by name and reads or writes longs in it. A null or empty
 * name selects the file named after the app's package, and Prefs always passes null.
 */
package com.lorleza.geek.sdk.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class PrefsAccess {
    public static long getLong(Context context, String name, String key, long defaultValue) {
        return getPrefs(context, name).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String name, String key, long value) {
        getPrefs(context, name).edit().putLong(key, value).apply();
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            name = context.getPackageName();
        }
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
