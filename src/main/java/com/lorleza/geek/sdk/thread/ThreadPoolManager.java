/*
 * Runs submitted tasks on one lazily created, process-wide cached thread pool whose threads get
 * maximum priority; shutdown stops that pool and discards the singleton, so a later execute builds
 * a fresh one.
 */
package com.lorleza.geek.sdk.thread;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Title: CachedThreadPool. </p>
 * Description: 线程池管理类 .
 * <br/>
 * 用法：
 * ```
 * ThreadPoolManager.execute(new Runnable() {
 *      @Override
 *      public void run() {
 *          // 这里是线程的语句
 *      }
 * });
 * ```
 */
public class ThreadPoolManager {

    private ExecutorService executor;
    private static ThreadPoolManager instance = null;

    private ThreadPoolManager() {
        // A cached pool reuses idle threads and creates new ones on demand, with no upper bound on
        // the thread count.
        executor = Executors.newCachedThreadPool(new PriorityThreadFactory());
    }

    private final class PriorityThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(@NonNull Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }
    }

    private static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public static synchronized void execute(Runnable r) {
        try {
            ExecutorService executorService = getInstance().executor;
            // A task submitted after the pool is shut down is dropped silently, and any exception
            // thrown by execute is swallowed, so callers never learn a task was not run.
            if ((executorService != null) && !executorService.isShutdown()) {
                executorService.execute(r);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static synchronized void shutdown() {
        try {
            if (instance != null) {
                if (instance.executor != null) {
                    // Tasks already submitted still run to completion, but the pool accepts no new
                    // ones.
                    instance.executor.shutdown();
                    instance.executor = null;
                }
                instance = null;
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
