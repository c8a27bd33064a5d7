package com.lorleza.geek.sdk.thread;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.logging.LogParserRegistry;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.location.SceneManager;
import com.lorleza.geek.sdk.location.UploadManager;

/**
 * 日志记录器（支持缓冲写入）
 *
 */
public final class Logger {
    private StringBuffer buffer;
    private final Object lock = new Object();
    String tag;

    boolean enabled = true;

    public Logger(String tag) {
        this.tag = tag;
    }

    public static void logMessage(String str) {
        SdkLog.logMessage(str);
        SceneManager.getInstance();
    }

    public static void logResource(@StringRes int i, Object... args) {
        SdkLog.logResourceFormatted(i, args);
        SceneManager.getInstance();
    }

    public final void logResourceWithTag(String str, @StringRes int i) {
        if (GeekManager.getInstance().autoReport) {
            Context context = GeekManager.getInstance().context;
            if (context == null) {
                return;
            }
            try {
                postToFile(str, DeviceInfo.getStringSafe(context, i, new Object[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void logFormattedWithTag(String str, @StringRes int i, Object... args) {
        if (GeekManager.getInstance().autoReport) {
            Context context = GeekManager.getInstance().context;
            if (context == null) {
                return;
            }
            try {
                postToFile(str, DeviceInfo.getStringSafe(context, i, args));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void logWithTag(String str, String message) {
        if (GeekManager.getInstance().autoReport) {
            postToFile(str, message);
        }
    }

    final void postToFile(final String str, String message) {
        final String parsed = LogParserRegistry.getInstance().parse(message);
        if (UploadManager.getInstance().enabled && this.enabled) {
            try {
                HandlerManager.getInstance().getHandler(5).post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            String entry = Logger.this.appendEntry(str, parsed);
                            if (entry != null) {
                                DeviceInfo.writeLog(entry, Logger.this.tag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final String appendEntry(String str, String message) {
        synchronized (this.lock) {
            String full = null;
            if (this.buffer == null) {
                this.buffer = new StringBuffer();
            }
            this.buffer.append(System.currentTimeMillis()).append(" [GEEK] ");
            if (!TextUtils.isEmpty(str)) {
                this.buffer.append(str);
            }
            this.buffer.append(message).append("\n\n");
            if (this.buffer.length() >= Config.LOG_BUFFER_LIMIT) {
                full = this.buffer.toString();
                clearBuffer();
            }
            return full;
        }
    }

    public final boolean hasPending() {
        synchronized (this.lock) {
            if (this.buffer == null || this.buffer.length() <= 0) {
                return false;
            }
            return true;
        }
    }

    public final String drainPending() {
        String str;
        synchronized (this.lock) {
            str = this.buffer == null ? "" : this.buffer.toString().trim();
            clearBuffer();
        }
        return str;
    }

    private void clearBuffer() {
        synchronized (this.lock) {
            if (this.buffer != null) {
                this.buffer.setLength(0);
                this.buffer = null;
            }
        }
    }

    public final void flushToFile() {
        String drainPending = drainPending();
        if (drainPending.length() > 0) {
            DeviceInfo.writeLog(drainPending, this.tag);
        }
    }
}
