/*
 * Collects tagged log lines in memory and writes them to the file named by logName once the buffer
 * reaches Config.LOG_BUFFER_LIMIT, or when flushed. Tagged calls act only while GeekManager has
 * autoReport set. The message passes through LogParserRegistry, and then, if both UploadManager
 * and this logger are enabled, the append is queued on handler 5 so buffering and writing leave
 * the caller's thread. Every buffer read or write holds the one lock object.
 */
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
    /**
     * Null until the first entry, and set back to null after each clear.
     */
    private StringBuffer buffer;
    private final Object lock = new Object();
    String logName;

    /**
     * Per-logger switch, checked together with UploadManager before anything is queued.
     */
    boolean enabled = true;

    public Logger(String logName) {
        this.logName = logName;
    }

    public static void logMessage(String message) {
        SdkLog.logMessage(message);
        SceneManager.getInstance();
    }

    public static void logResource(@StringRes int resId, Object... args) {
        SdkLog.logResourceFormatted(resId, args);
        SceneManager.getInstance();
    }

    /**
     * The message comes from a string resource through the current context; a missing context
     * drops it without logging.
     */
    public final void logResourceWithTag(String tag, @StringRes int resId) {
        if (GeekManager.getInstance().autoReport) {
            Context context = GeekManager.getInstance().context;
            if (context == null) {
                return;
            }
            try {
                postToFile(tag, DeviceInfo.getStringSafe(context, resId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void logFormattedWithTag(String tag, @StringRes int resId, Object... args) {
        if (GeekManager.getInstance().autoReport) {
            Context context = GeekManager.getInstance().context;
            if (context == null) {
                return;
            }
            try {
                postToFile(tag, DeviceInfo.getStringSafe(context, resId, args));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void logWithTag(String tag, String message) {
        if (GeekManager.getInstance().autoReport) {
            postToFile(tag, message);
        }
    }

    /**
     * Parsing runs on the caller's thread before the enabled checks. The append and any file write
     * run later on handler 5.
     */
    final void postToFile(final String tag, String message) {
        final String parsed = LogParserRegistry.getInstance().parse(message);
        if (UploadManager.getInstance().enabled && this.enabled) {
            try {
                HandlerManager.getInstance().getHandler(5).post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            String entry = Logger.this.appendEntry(tag, parsed);
                            if (entry != null) {
                                DeviceInfo.writeLog(entry, Logger.this.logName);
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

    /**
     * Each entry is the time in milliseconds, " [GEEK] ", the tag with no separator, the message,
     * and a blank line. Once the buffer length reaches the limit, it returns the whole buffer and
     * clears it; otherwise it returns null. For example, with a limit of 100, entries pile up
     * until the length reaches 100, and that call returns them all.
     */
    final String appendEntry(String tag, String message) {
        synchronized (this.lock) {
            String full = null;
            if (this.buffer == null) {
                this.buffer = new StringBuffer();
            }
            this.buffer.append(System.currentTimeMillis()).append(" [GEEK] ");
            if (!TextUtils.isEmpty(tag)) {
                this.buffer.append(tag);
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

    /**
     * Reads and clears in one locked block, so an entry appended concurrently is neither lost nor
     * written twice.
     */
    public final String drainPending() {
        String str;
        synchronized (this.lock) {
            str = this.buffer == null ? "" : this.buffer.toString().trim();
            clearBuffer();
        }
        return str;
    }

    /**
     * Taking the lock again is allowed because Java monitors are reentrant, and both callers
     * already hold it.
     */
    private void clearBuffer() {
        synchronized (this.lock) {
            if (this.buffer != null) {
                this.buffer.setLength(0);
                this.buffer = null;
            }
        }
    }

    /**
     * Writes whatever is buffered, even below the limit; an empty buffer writes nothing.
     */
    public final void flushToFile() {
        String drainPending = drainPending();
        if (drainPending.length() > 0) {
            DeviceInfo.writeLog(drainPending, this.logName);
        }
    }
}
