/*
 * Tracks motion counts for several monitors, each identified by an integer key, and acts once
 * enough counts have built up since a monitor began. activeKeys maps every running key to its
 * baseline count. onShakeDetected and onStepCountChanged update currentValue and post a check to
 * the handler, where keys 5, 6 and 8 start a Wi-Fi scan, a scene-exit check and a location
 * request. startMonitor registers the shared SensorMonitor and sets a timeout, and stopMonitor
 * releases the monitor once the last key is gone. Keys 1 and 2 work only while enabled is true,
 * and lock guards activeKeys and the handler.
 */
package com.lorleza.geek.sdk.sensor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseLongArray;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.location.CellManager;
import com.lorleza.geek.sdk.location.CrashHandler;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.location.SceneManager;
import com.lorleza.geek.sdk.location.WifiScanner;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.sensor.listener.StepListener;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.ResourceStrings;

/**
 * 传感器计数控制
 */
public final class SensorCounter implements StepListener {

    private static final class InstanceHolder {
        private static final SensorCounter instance = new SensorCounter();
    }

    public static SensorCounter getInstance() {
        return InstanceHolder.instance;
    }

    private SensorCounter() {
    }

    /**
     * Maps each key to its baseline, which is the value of currentValue when that key started or
     * last fired.
     */
    private SparseLongArray activeKeys = new SparseLongArray(4);
    /**
     * Guards activeKeys, the handler setup and baseline updates; SensorMonitor's listener list is
     * guarded by that monitor's own lock.
     */
    public static final Object lock = new Object();

    /**
     * Chosen when the first key starts and kept afterwards. It runs both the timeout task and
     * every posted update, so until a key starts, counts change but no checks run.
     */
    public Handler handler;

    /**
     * Must be assigned before startMonitor runs, because startMonitor calls register on it without
     * a null check.
     */
    public SensorMonitor dataSource;
    /**
     * False until the first step-count event after monitoring starts; stopMonitor clears it when
     * the last key stops.
     */
    private boolean rebased;

    /**
     * Time of the most recent new key start, or -1 when no key runs; onTimeout measures from it.
     */
    private long startTime = -1L;

    /**
     * scanMonitorOn, leaveMonitorOn and locationMonitorOn decide whether postUpdate runs the checks
     * for keys 5, 6 and 8.
     */
    public volatile boolean leaveMonitorOn;
    public volatile boolean scanMonitorOn;
    private boolean locationMonitorOn;
    /**
     * Gates keys 1 and 2 only; it never blocks any other key.
     */
    public boolean enabled;
    /**
     * Holds either the local shake total or, once step events arrive, the step count they report.
     */
    public long currentValue;
    /**
     * scanSteps, leaveSteps and locationSteps are the count thresholds for keys 5, 6 and 8.
     */
    public long scanSteps;
    public long leaveSteps;
    public int locationSteps;

    /**
     * Keys 2 and 1 are stopped directly, while 5, 8 and 6 go through their wrappers so that their
     * flags are cleared too. When the last key goes, stopMonitor releases the SensorMonitor.
     */
    public void stopAll() {

        stopMonitor(2);
        stopMonitor(1);

        stopScanMonitor();
        stopLocationMonitor();
        stopLeaveMonitor();

        LightSensor.InstanceHolder.getInstance().stop();
        PressureSensor.InstanceHolder.getInstance().stop();
    }

    /**
     * Clearing the flag first makes update tasks that are already queued skip key 5.
     */
    public boolean stopScanMonitor() {
        scanMonitorOn = false;
        return stopMonitor(5);
    }

    /**
     * locationMonitorOn is set even when startMonitor fails.
     */
    public boolean startLocationMonitor() {
        locationMonitorOn = true;
        return startMonitor(8);
    }

    public boolean stopLeaveMonitor() {
        leaveMonitorOn = false;
        return stopMonitor(6);
    }

    public boolean stopLocationMonitor() {
        locationMonitorOn = false;
        return stopMonitor(8);
    }

    /**
     * Returns true without doing anything for a disabled key 1 or 2, and returns false only when
     * the SensorMonitor fails to register. Starting a key that already runs leaves its baseline
     * and timeout unchanged.
     */
    public boolean startMonitor(final int key) {
        synchronized (lock) {
            if (!isEnabledFor(key)) {
                return true;
            }

            if (dataSource.register()) {
                if (activeKeys.indexOfKey(key) < 0) {
                    SensorMonitor sensorMonitor = dataSource;
                    // This counter joins the monitor's listeners only when the monitor reports
                    // itself registered.
                    if (sensorMonitor.registered) {
                        synchronized (sensorMonitor.lock) {
                            sensorMonitor.listeners.add(this);
                        }
                    }

                    if (handler == null) {
                        Looper looper = Looper.myLooper();
                        if (looper != null && looper != Looper.getMainLooper()) {
                            handler = new Handler(looper);
                        } else {
                            handler = HandlerManager.getInstance().getHandler(2);
                        }
                    }
                    if (timeoutTask == null) {
                        timeoutTask = new TimeoutTask();
                    }

                    // Each new key pushes the timeout back to a full Config.SENSOR_TIMEOUT from
                    // now.
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, Config.SENSOR_TIMEOUT);

                    startTime = System.currentTimeMillis();

                    Logger.logResource(R.string.geek_sdk_log_718, key, currentValue);
                    // For example, a key started while currentValue is 40 later measures its
                    // counts from 40.
                    activeKeys.put(key, currentValue);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    public boolean stopMonitor(final int key) {

        synchronized (lock) {
            // Returns true in every case, and does nothing when no key runs or the key is a
            // disabled 1 or 2.
            if (activeKeys.size() == 0 || !isEnabledFor(key)) {
                return true;
            }

            final int index = activeKeys.indexOfKey(key);
            if (index >= 0) {
                Logger.logResource(R.string.geek_sdk_log_719, key);
                activeKeys.removeAt(index);
                // Only the last removal tears things down. The counter leaves the monitor, and the
                // monitor unregisters if no listener remains. Pending tasks, including queued
                // updates, are dropped and the counts restart.
                if (activeKeys.size() == 0) {
                    Logger.logResource(R.string.geek_sdk_log_720);

                    SensorMonitor sensorMonitor = dataSource;
                    if (sensorMonitor.registered) {
                        synchronized (sensorMonitor.lock) {
                            if (sensorMonitor.listening) {
                                sensorMonitor.listeners.remove(this);
                                if (sensorMonitor.listeners.isEmpty()) {
                                    sensorMonitor.unregister();
                                    SdkLog.logResource(R.string.geek_sdk_log_714);
                                }
                            }
                        }
                    }

                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }

                    currentValue = 0;
                    startTime = -1;
                    rebased = false;
                }
            }
            return true;
        }
    }

    /**
     * 检查是否超时，超时则停止全部监听
     */
    public void onTimeout() {

        // Acts only when the timeout set by the latest start has really passed; otherwise it does
        // nothing.
        if (startTime > 0 && System.currentTimeMillis() - startTime > Config.SENSOR_TIMEOUT) {
            Logger.logResource(R.string.geek_sdk_log_973);

            synchronized (lock) {
                if (handler != null) {
                    handler.removeCallbacks(timeoutTask);
                    handler.removeCallbacksAndMessages(null);
                }
            }

            stopAll();
        }
    }

    /**
     * 判断变化
     */
    public boolean isChanged(int type) {
        // A disabled key 1 or 2 reports a change, while a key that is not running reports none.
        if (!isEnabledFor(type)) {
            return true;
        }

        final long originalValue;
        final boolean isChanged;

        synchronized (lock) {
            if (activeKeys.indexOfKey(type) < 0) {
                return false;
            }
            originalValue = activeKeys.get(type);

            // A change needs at least 2 counts: baseline 10 with current 12 gives true, and with
            // current 11 gives false.
            isChanged = Math.abs(currentValue - originalValue) >= 2L;
            Logger.logResource(R.string.geek_sdk_log_721, type, currentValue, originalValue, isChanged);
            return isChanged;
        }
    }

    // 类型 1、2 受 enabled 开关控制
    private boolean isEnabledFor(int key) {
        if (key == 2 || key == 1) {
            return enabled;
        }

        return true;
    }

    @Override
    public void onShakeDetected() {
        // Each shake event adds one to the local count, while step events replace the count
        // outright.
        ++currentValue;
        postUpdate(currentValue);
    }

    /**
     * Does nothing while no handler exists. The checks run on the handler's thread and read
     * currentValue at that moment, while the logged count is the one passed in.
     */
    private void postUpdate(final long currentStepCount) {
        if (handler != null) {
            try {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Context context;

                            if (scanMonitorOn) {
                                String description;
                                context = GeekManager.getInstance().context;
                                description = ResourceStrings.getFormattedString(context, R.string.geek_sdk_log_726);
                                // Key 5 starts a Wi-Fi scan each time the steps since its baseline
                                // reach scanSteps.
                                if (checkInterval(5, currentValue, scanSteps, description)) {
                                    description = ResourceStrings.getFormattedString(context, R.string.geek_sdk_log_725, scanSteps);
                                    WifiScanner.getInstance().startScan(description);
                                }
                            }

                            if (leaveMonitorOn) {
                                String description;
                                context = GeekManager.getInstance().context;
                                description = ResourceStrings.getFormattedString(context, R.string.geek_sdk_log_728);
                                // Key 6 fires only once: reaching leaveSteps stops it before the
                                // scene-exit logic runs.
                                if (checkInterval(6, currentValue, leaveSteps, description)) {
                                    stopLeaveMonitor();
                                    SceneManager sceneManager = SceneManager.getInstance();
                                    try {
                                        sceneManager.cancelDelayedStopTask();

                                        AccessPoint accessPoint = sceneManager.findFirstEnteredScene();

                                        if (accessPoint != null) {
                                            // 与第一次不同场景的移动距离检查
                                            boolean diffCellChecked = CellManager.getInstance().checkCellAllowed(accessPoint.cellCodes);
                                            // Only when the cell check allows it is the first
                                            // entered scene exited and the scene and cell state
                                            // cleared. If entryMap is then empty, resetState and
                                            // restartEnterShop are called.
                                            if (diffCellChecked) {
                                                SdkLog.logResourceFormatted(R.string.geek_sdk_log_434, accessPoint.name);
                                                sceneManager.exitCurrentScene(accessPoint);
                                                // 清理场景状态
                                                sceneManager.clearStates();
                                                //清理基站缓存
                                                CellManager.getInstance().clearCellCache();
                                                //全部离开场景，重新计算
                                                if (null != sceneManager.entryMap && sceneManager.entryMap.size() == 0) {
                                                    sceneManager.resetState();
                                                    sceneManager.restartEnterShop();
                                                    SdkLog.logResource(R.string.geek_sdk_log_44);
                                                }
                                            } else {
                                                SdkLog.logResourceFormatted(R.string.geek_sdk_log_413, accessPoint.name);
                                            }

                                        }
                                    } catch (Exception e) {
                                        // Failures in the scene-exit logic are reported and do not
                                        // stop the key 8 check below.
                                        CrashHandler.getInstance().reportException(e);
                                    }
                                }
                            }

                            if (locationMonitorOn) {
                                String description;
                                context = GeekManager.getInstance().context;
                                description = ResourceStrings.getFormattedString(context, R.string.geek_sdk_log_727);
                                if (checkInterval(8, currentValue, locationSteps, description)) {
                                    // Key 8 also fires only once, stopping itself before it
                                    // requests a location.
                                    stopLocationMonitor();
                                    SceneManager.getInstance().requestLocation();
                                }
                            }

                            SdkLog.logResourceFormatted(R.string.geek_sdk_log_723, currentStepCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStepCountChanged(final long updatedCount) {

        // On the first step event, every running baseline moves to the reported count, because
        // step counts can be far from the local shake total. With key 5 started at 0, a first
        // event of 5230 sets its baseline to 5230.
        if (!rebased) {
            rebased = true;
            synchronized (lock) {
                int size = activeKeys.size();
                for (int i = 0; i < size; ++i) {
                    int key = activeKeys.keyAt(i);
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_722, key, updatedCount);
                    // 修正检测的起始位置
                    activeKeys.put(key, updatedCount);
                }
            }
        }

        currentValue = updatedCount;
        postUpdate(updatedCount);
    }

    private boolean checkInterval(final int monitorType, final long currentValue, final long threshold, String description) {
        // A value of -1 marks a key that is not running, which makes the method return false.
        long originValue = -1;
        synchronized (lock) {
            final int index = activeKeys.indexOfKey(monitorType);
            if (index >= 0) {
                originValue = activeKeys.get(monitorType);

            }
        }

        // A count at or below the baseline never fires. With baseline 100 and threshold 20, count
        // 120 fires and moves the baseline to 120, so 130 does not fire and 140 does.
        if (originValue >= 0 && currentValue > originValue) {
            final long delta = currentValue - originValue;
            boolean result = delta >= threshold;

            if (result) {
                synchronized (lock) {
                    activeKeys.put(monitorType, currentValue);
                }
            }
            Logger.logResource(R.string.geek_sdk_log_724, description, originValue, currentValue, delta, threshold, result);
            return result;
        }

        return false;
    }

    /**
     * 用来做超时任务
     */
    public TimeoutTask timeoutTask;

    /**
     * Runs Config.SENSOR_TIMEOUT after the latest start and stops everything without checking the
     * elapsed time again, unlike onTimeout.
     */
    public final class TimeoutTask implements Runnable {

        @Override
        public final void run() {
            Logger.logResource(R.string.geek_sdk_log_973);
            stopAll();
        }
    }

}
