/*
 * Prints a message to standard output with a fixed SDK prefix.
 */
package com.lorleza.geek.sdk.thread;

/**
 * 调试日志工具
 *
 */
public final class DebugLog {

    public static void log(String str) {
        System.out.println("GEEK_SDK " + str);
    }
}
