package com.lorleza.geek.sdk.thread;

import android.content.Context;
import android.text.TextUtils;

import com.lorleza.geek.sdk.location.GeekManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Named files in the app's files directory: per-code backup files ("prefix_code") and a small
 * named store.
 */
public final class BackupFiles {

    public static String tagBackupPath(int code) {
        return "sd343643432323439365404336_" + code;
    }

    public static String bssidBackupPath(int code) {
        return "sd3343362323439365404336_" + code;
    }

    public static String boundaryBackupPath(int code) {
        return "sd37364534363034323439363037404336_" + code;
    }

    public static String zoneBackupPath(int code) {
        return "sd32472323439365404336_" + code;
    }

    private static File fileFor(String name) {
        Context context = GeekManager.getInstance().context;
        if (context == null || TextUtils.isEmpty(name)) {
            return null;
        }
        return new File(context.getFilesDir(), name);
    }

    private static boolean writeText(String name, String content, boolean append) {
        File file = fileFor(name);
        if (file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write((content == null ? "" : content).getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DeviceInfo.closeQuietly(out);
        }
    }

    /**
     * Replaces the file's content; "" empties it.
     */
    public static boolean write(String name, String content) {
        return writeText(name, content, false);
    }

    /**
     * Appends content as one line; readJsonArray reads the lines back.
     */
    public static boolean saveData(String name, String content) {
        return writeText(name, content + "\n", true);
    }

    /**
     * The file's content, or "" when it is missing or unreadable.
     */
    public static String read(String name) {
        File file = fileFor(name);
        if (file == null || !file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = DeviceInfo.readAllBytes(in);
            return bytes == null ? "" : new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            DeviceInfo.closeQuietly(in);
        }
    }

    /**
     * One JSON object per non-empty line, as saveData wrote them.
     */
    public static JSONArray readJsonArray(String name) throws Exception {
        JSONArray array = new JSONArray();
        for (String line : read(name).split("\n")) {
            if (!TextUtils.isEmpty(line.trim())) {
                array.put(new JSONObject(line));
            }
        }
        return array;
    }

    /**
     * True when the named file exists; defaultValue when there is no context.
     */
    public static boolean isEnabled(String name, boolean defaultValue) {
        File file = fileFor(name);
        if (file == null) {
            return defaultValue;
        }
        return file.isFile();
    }

    /**
     * Deletes every file whose name starts with prefix.
     */
    public static void removeBackup(String prefix) {
        File file = fileFor(prefix);
        if (file == null) {
            return;
        }
        File[] files = file.getParentFile().listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(prefix)) {
                f.delete();
            }
        }
    }

    /**
     * Writes the SDK preferences' pending changes to disk now (commit waits for earlier applies).
     */
    public static void flush() {
        Context context = GeekManager.getInstance().context;
        if (context == null) {
            return;
        }
        PrefsAccess.getPrefs(context, null).edit().commit();
    }
}
