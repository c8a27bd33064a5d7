/*
 * Keeps one process-wide list of Task objects and runs them in order. runAll calls run on each
 * non-null entry and then raises event 905 through GeekManager. removeTask and release edit the
 * same list, so every caller shares it through getInstance. The list stays null until it is
 * assigned, and both loops do nothing while it is null.
 */
package com.lorleza.geek.sdk.listener;

import com.lorleza.geek.sdk.location.GeekManager;

import java.util.List;

public class TaskManager {
    private static volatile TaskManager instance = null;
    public List<Task> listeners;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    public final void removeTask(Task task) {
        if (task == null) {
            return;
        }
        if (this.listeners != null) {
            for (int i = 0; i < this.listeners.size(); i++) {
                Task registered = this.listeners.get(i);
                // Matches by class name rather than by identity, so any registered instance of the
                // same class is removed, and only the first one found.
                if (registered != null && registered.getClass().getName().equals(task.getClass().getName())) {
                    this.listeners.remove(registered);
                    return;
                }
            }
        }
    }

    public final void runAll() {
        if (this.listeners != null) {
            int size = this.listeners.size();
            for (int i = 0; i < size; i++) {
                Task task = this.listeners.get(i);
                if (task != null) {
                    task.run();
                }
            }
            GeekManager.getInstance().onEventSync(905, null);
        }
    }

    public static synchronized void release() {
        synchronized (TaskManager.class) {
            if (instance != null) {
                if(instance.listeners != null){
                    instance.listeners.clear();
                }
                instance.listeners = null;
                // After release, the next getInstance builds a new manager whose list is null.
                instance = null;
            }
        }
    }
}
