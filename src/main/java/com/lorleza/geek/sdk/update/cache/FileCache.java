package com.lorleza.geek.sdk.update.cache;

import android.content.Context;

import com.lorleza.geek.sdk.location.GeekManager;

import java.io.File;

public final class FileCache {
    /**
     * A new empty file of this name in the cache directory (an old one is replaced), or null.
     */
    public static File createFile(String name) {
        Context context = GeekManager.getInstance().context;
        if (context == null || name == null) {
            return null;
        }
        try {
            File file = new File(context.getCacheDir(), name);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
