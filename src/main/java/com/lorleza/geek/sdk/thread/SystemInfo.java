/*
 * Names the operating system; always "Android", whatever the context.
 */
package com.lorleza.geek.sdk.thread;

import android.content.Context;

public final class SystemInfo {
    public static String getOsName(Context context) {
        return "Android";
    }
}
