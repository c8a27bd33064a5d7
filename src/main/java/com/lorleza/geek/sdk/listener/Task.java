/*
 * Single step that TaskManager.runAll invokes on each registered task.
 */
package com.lorleza.geek.sdk.listener;

public interface Task {
    void run();
}
