package com.lorleza.geek.sdk.thread;

import android.support.annotation.StringRes;

import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.location.GeekManager;

public class SdkLog {
    private static Logger logger = new Logger(Constants.SDK_LOG_NAME);

    public static void logResource(@StringRes int i) {
        logger.logResourceWithTag(null, i);
    }

    public static void logResourceWithTag(String str, @StringRes int i) {
        logger.logResourceWithTag(str, i);
    }

    public static void logResourceFormatted(@StringRes int i, Object... args) {
        logger.logFormattedWithTag(null, i, args);
    }

    public static void logFormattedWithTag(String str, @StringRes int i, Object... args) {
        logger.logFormattedWithTag(str, i, args);
    }

    public static void logMessage(String str) {
        logger.logWithTag(null, str);
    }

    public static void logWithTag(String str, String message) {
        logger.logWithTag(str, message);
    }

    public static void logException(String str, Throwable th) {
        Logger target = logger;
        if (GeekManager.getInstance().autoReport) {
            target.postToFile(null, str + DeviceInfo.stackTraceToString(th));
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
        logger.enabled = enabled;
    }
}
