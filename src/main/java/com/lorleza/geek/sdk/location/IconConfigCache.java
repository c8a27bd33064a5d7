package com.lorleza.geek.sdk.location;

import android.text.TextUtils;

import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.thread.BackupFiles;

import org.json.JSONObject;

/**
 * The icon config (key to icon name), read once from its stored file.
 */
public final class IconConfigCache {
    private static final IconConfigCache instance = new IconConfigCache();
    public JSONObject cache;

    public static IconConfigCache getInstance() {
        return instance;
    }

    /**
     * null when the file is missing, empty or not a JSON object.
     */
    public static JSONObject loadConfig(String name) {
        try {
            String text = BackupFiles.read(name);
            return TextUtils.isEmpty(text) ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getIconConfig() {
        if (instance.cache == null) {
            instance.cache = loadConfig(Constants.iconConfigName);
        }
        return instance.cache;
    }
}
