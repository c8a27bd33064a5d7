/*
 * A static front for one shared Logger named by Constants.SDK_LOG_NAME. Each method forwards to
 * it, passing a null tag where the caller gives none.
 */
package com.lorleza.geek.sdk.thread;

import android.support.annotation.StringRes;

import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.location.GeekManager;

public class SdkLog {
    private static Logger logger = new Logger(Constants.SDK_LOG_NAME);

    public static void logResource(@StringRes int resId) {
        logger.logResourceWithTag(null, resId);
    }

    public static void logResourceWithTag(String tag, @StringRes int resId) {
        logger.logResourceWithTag(tag, resId);
    }

    public static void logResourceFormatted(@StringRes int resId, Object... args) {
        logger.logFormattedWithTag(null, resId, args);
    }

    public static void logFormattedWithTag(String tag, @StringRes int resId, Object... args) {
        logger.logFormattedWithTag(tag, resId, args);
    }

    public static void logMessage(String message) {
        logger.logWithTag(null, message);
    }

    public static void logWithTag(String tag, String message) {
        logger.logWithTag(tag, message);
    }

    /**
     * Writes only when the SDK's autoReport is on; otherwise the exception is dropped. The stack
     * trace is appended straight after message with no separator.
     */
    public static void logException(String message, Throwable th) {
        if (GeekManager.getInstance().autoReport) {
            logger.postToFile(null, message + DeviceInfo.stackTraceToString(th));
        }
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

    public static void setEnabled(boolean enabled) {
        // Changes the one shared Logger, so it applies to every later call through this class.
        logger.enabled = enabled;
    }
}
