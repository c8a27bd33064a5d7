package com.lorleza.geek.sdk.thread;

import android.support.annotation.StringRes;

import com.lorleza.geek.sdk.config.Constants;

public final class AuxLog {
    private static Logger logger = new Logger(Constants.AUX_LOG_NAME);

    public static void logResource(@StringRes int i) {
        logger.logResourceWithTag(null, i);
    }

    public static void logResourceFormatted(@StringRes int i, Object... args) {
        logger.logFormattedWithTag(null, i, args);
    }

    public static void logMessage(String str) {
        logger.logWithTag(null, str);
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
