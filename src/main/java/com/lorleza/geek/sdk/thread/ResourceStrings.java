/*
 * Formats string resources and shows short toasts. getFormattedString returns an empty string for
 * a null context and "unknown" for an id that is not found. toast posts to the main looper, so it
 * may be called from a background thread.
 */
package com.lorleza.geek.sdk.thread;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ResourceStrings {
    public static String getFormattedString(Context context, int resId, Object... args) {
        if (context == null) return "";
        try {
            return context.getResources().getString(resId, args);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public static void toast(final Context context, final int resId) {
        if (context == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
