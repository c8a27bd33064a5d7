/*
 * Static front for one Logger created with the auxiliary log name. Each method delegates with a
 * null tag, including the pending-buffer checks, draining and flushing to file.
 */
package com.lorleza.geek.sdk.thread;

import android.support.annotation.StringRes;

import com.lorleza.geek.sdk.config.Constants;

public final class AuxLog {
    /**
     * Shared by all callers, so pending output from every caller lands in one buffer.
     */
    private static Logger logger = new Logger(Constants.AUX_LOG_NAME);

    public static void logResource(@StringRes int resId) {
        logger.logResourceWithTag(null, resId);
    }

    public static void logResourceFormatted(@StringRes int resId, Object... args) {
        logger.logFormattedWithTag(null, resId, args);
    }

    public static void logMessage(String message) {
        logger.logWithTag(null, message);
    }

    public static boolean hasPending() {
        return logger.hasPending();
    }

    public static String drainPending() {
        return logger.drainPending();
    }

    public static void flushToFile() {
        logger.flushToFile();
    }
}
