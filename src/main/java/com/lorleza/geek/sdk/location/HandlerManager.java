/*
 * Hands out one Handler per integer index, each running on its own background daemon
 * HandlerThread, and builds them lazily under the instance lock. threads, handlers and handlerKeys
 * are kept in step. handlerKeys is what dumpQueues, removeAllCallbacks and destroy iterate, while
 * quitThreadByName scans indexes 0 to 7 directly. Every thread reports uncaught errors to
 * CrashHandler, and every Handler catches errors thrown while dispatching so that one bad message
 * does not end its thread. destroy quits all threads and sets the collections to null; later
 * getHandler calls rebuild them.
 */
package com.lorleza.geek.sdk.location;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.util.StringBuilderPrinter;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.thread.AuxLog;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.HashSet;
import java.util.Set;

/**
 * 线程及消息管理
 */
public class HandlerManager {

    private static volatile HandlerManager instance = null;

    /**
     * 存放创建的线程对象
     */
    private SparseArray<HandlerThread> threads;
    /**
     * 存放线程对象的handler
     */
    private SparseArray<Handler> handlers;

    /**
     * HandlerThread、Handler 所关联的key
     */
    private Set<Integer> handlerKeys;

    public static HandlerManager getInstance() {
        if (instance == null) {
            synchronized (HandlerManager.class) {
                if (instance == null) {
                    instance = new HandlerManager();
                }
            }
        }
        return instance;
    }

    private HandlerManager() {

    }

    /**
     * 需要在 HandlerManager 没有被destroy前 调用
     *
     * @return dump出来的队列消息信息
     */
    public final String dumpQueues() {
        // It returns an empty string before any handler exists and after destroy.
        try {
            if (handlerKeys == null || handlerKeys.size() == 0) {
                return "";
            }
            StringBuffer buffer = new StringBuffer();
            for (Integer index : handlerKeys) {
                Handler handler = handlers.get(index);
                if (handler != null) {
                    buffer.append(index).append("-->");
                    StringBuilder builder = new StringBuilder();
                    StringBuilderPrinter printer = new StringBuilderPrinter(builder);
                    String tag = "MessageQueue：";
                    // The tag is used as the dump prefix. Only the text from its last occurrence
                    // onward is kept for each handler; if the tag is missing, substring throws and
                    // the whole result becomes empty.
                    handler.dump(printer, tag);
                    String dumpMessage = builder.toString();
                    buffer.append(dumpMessage.substring(dumpMessage.lastIndexOf(tag), dumpMessage.length()));
                }
            }
            return buffer.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 对外提供的获取handler的接口
     */
    public final synchronized Handler getHandler(int taskHandlerIndex) {
        // A lookup and a create run under one lock, so two threads asking for the same index get
        // the same Handler. The result can be null if creation fails with an Exception.
        Handler handler = this.findHandler(taskHandlerIndex);
        if (handler == null) {
            handler = this.createHandler(taskHandlerIndex);
        }
        return handler;
    }

    /**
     * 以index为key，查找存放的handler
     */
    private synchronized Handler findHandler(int index) {
        if (this.handlers == null) {
            return null;
        }
        try {
            return handlers.get(index);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 以index为key，查找存放的HandlerThread
     */
    private synchronized HandlerThread findThread(int index) {
        if (this.threads == null) {
            return null;
        }
        try {
            return threads.get(index);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 根据线程名称移除对应的线程和handler
     */
    public final synchronized void quitThreadByName(String name) {
        // Only indexes 0 to 7 are searched; a thread at a higher index is never found by name. At
        // most one match is removed.
        for (int i = 0; i < 8; i++) {
            HandlerThread thread = findThread(i);
            if (thread != null && name.equals(thread.getName())) {
                removeHandler(i);
                SdkLog.logResourceFormatted(R.string.geek_sdk_log_235, name);
                break;
            }
        }
    }

    /**
     * 移除handler,释放资源
     */
    private synchronized void removeHandler(int taskHandlerIndex) {
        // The bookkeeping is removed without calling quit, so the old HandlerThread is no longer
        // tracked and destroy cannot reach it.
        try {
            if (this.handlerKeys != null) {
                this.handlerKeys.remove(taskHandlerIndex);
            }
            if (this.threads != null) {
                this.threads.remove(taskHandlerIndex);
            }
            if (this.handlers != null) {
                this.handlers.remove(taskHandlerIndex);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 创建一个handler,如果有创建的那么就使用已经有的handler
     *
     * @param index key
     */
    private synchronized Handler createHandler(int index) {
        if (this.threads == null) {
            this.threads = new SparseArray<HandlerThread>();
        }
        if (this.handlers == null) {
            this.handlers = new SparseArray<Handler>();
        }
        if (this.handlerKeys == null) {
            this.handlerKeys = new HashSet<Integer>();
        }
        Handler handler = null;
        try {
            // A Throwable from the first attempt gets one retry. An Exception is caught inside
            // createHandlerInternal, which returns null instead.
            handler = createHandlerInternal(index);
        } catch (Throwable t) {
            handler = createHandlerInternal(index);
        }
        return handler;
    }

    /**
     * 创建handler，如果需要，同时创建handlerthread
     */
    @NonNull
    private Handler createHandlerInternal(int index) {
        try {
            Handler handler = null;
            if (this.handlers != null) {
                handler = this.handlers.get(index);
            }
            if (handler == null) {
                // The thread name is Constants.handlerThreadName followed by the index;
                // quitThreadByName relies on this name to map a crashed thread back to its slot.
                String name = Constants.handlerThreadName + index;
                // 添加到handlerkeys中
                if (handlerKeys != null) {
                    // The key is added before the thread starts, so if a later step fails,
                    // handlerKeys can hold an index that has no handler.
                    handlerKeys.add(index);
                }
                HandlerThread thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
                thread.setUncaughtExceptionHandler(CrashHandler.getInstance());
                thread.setDaemon(true);
                // thread.start must run before getLooper, which waits until the new thread has
                // prepared its looper.
                thread.start();
                // 存放线程
                if (this.threads != null) {
                    this.threads.put(index, thread);
                }
                handler = new Handler(thread.getLooper()) {
                    @Override
                    public final void dispatchMessage(Message msg) {
                        // Errors thrown by a message or runnable are reported here and swallowed,
                        // so this looper keeps running.
                        try {
                            super.dispatchMessage(msg);
                        } catch (Throwable t) {
                            CrashHandler.getInstance().reportException(t);
                            AuxLog.logResourceFormatted(R.string.geek_sdk_log_869, t.toString());
                        }
                    }

                };
                if (this.handlers != null) {
                    this.handlers.put(index, handler);
                }
            }
            return handler;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 清空handler上的消息，并不退出线程 HandlerThread
     */
    public final synchronized void removeAllCallbacks() {
        // Queued work is dropped but the threads keep running, so getHandler returns the same
        // handlers afterwards.
        try {
            if (this.handlerKeys != null && this.handlers != null) {
                for (Integer index : this.handlerKeys) {
                    Handler handler = this.handlers.get(index);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 退出所有的HandlerThread，清空所有Handler上的消息
     */
    public synchronized static void destroy() {
        try {
            if (instance != null) {
                // Locking on the instance as well as the class excludes getHandler and the other
                // instance-synchronized methods while teardown runs.
                synchronized (instance) {
                    // 清空队列中所有的消息，并退出线程
                    if (instance.handlerKeys != null && !instance.handlerKeys.isEmpty()) {
                        for (Integer index : instance.handlerKeys) {
                            Handler handler;
                            HandlerThread thread;
                            // 清空、并移除Handler
                            if (instance.handlers != null) {
                                handler = instance.handlers.get(index);
                                if (handler != null) {
                                    handler.removeCallbacksAndMessages(null);
                                }
                                instance.handlers.remove(index);
                            }
                            // 退出线程 Thread
                            if (instance.threads != null) {
                                thread = instance.threads.get(index);
                                if (thread != null) {
                                    // On API 18 and later, quitSafely lets messages already due
                                    // finish; older versions drop the queue with quit.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        thread.quitSafely();
                                    } else {
                                        thread.quit();
                                    }
                                }
                                instance.threads.remove(index);
                            }
                        }
                    }
                    // The manager stays, so a getHandler that waited on this lock starts new
                    // threads that a later destroy still finds and quits.
                    instance.handlers = null;
                    instance.threads = null;
                    instance.handlerKeys = null;
                }
            }
        } catch (Exception e) {
        }
    }
}
