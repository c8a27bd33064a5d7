/*
 * Permission check: tests the six Constants switches for "open", then Config.ACCESS_POLICY for 0,
 * with a final return covering every remaining value.
 */
package com.lorleza.geek.sdk.thread;

import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;

public final class ThreadManager {

    // 所有分支均返回 true
    public static boolean isAllowed() {
        if ("open".equals(Constants.FIRST_OPEN_SWITCH) || "open".equals(Constants.SECOND_OPEN_SWITCH) || "open".equals(Constants.THIRD_OPEN_SWITCH) || "open".equals(Constants.FOURTH_OPEN_SWITCH) || "open".equals(Constants.FIFTH_OPEN_SWITCH) || "open".equals(Constants.SIXTH_OPEN_SWITCH)) {
            return true;
        }
        if (Config.ACCESS_POLICY == 0) {
            return true;
        }
        return true;
    }
}
