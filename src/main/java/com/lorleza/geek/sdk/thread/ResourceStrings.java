package com.lorleza.geek.sdk.thread;

import android.content.Context;
import android.content.res.Resources;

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
}
