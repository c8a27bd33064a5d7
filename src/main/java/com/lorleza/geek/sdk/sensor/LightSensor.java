/*
 * Samples the device light sensor for a short window and reports whether the mean reading is above
 * 1000. start registers a listener that stores at most one reading per 100 ms, and schedules a
 * five-second timeout that calls stop. isBright stops sampling, averages what was gathered and
 * clears it. One instance is shared through InstanceHolder, and lock guards registration and
 * handler state between start, stop and the timeout.
 */
package com.lorleza.geek.sdk.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.event.EventType;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 开启光照传感器
 */
public final class LightSensor {

    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener sensorListener;
    /**
     * True from registration in start until the next stop; while it is set, start returns early.
     */
    private boolean registered;
    final Object lock = new Object();
    /**
     * 样本数据
     */
    List<Float> samples = new ArrayList<Float>();
    /**
     * Time of the last stored reading in epoch milliseconds, with 0 meaning none yet; stop resets
     * it.
     */
    long lastSampleTime = 0;
    /**
     * 用来做超时任务
     */
    Handler handler;
    TimeoutTask timeoutTask;

    /**
     * Counts each registration made by start and is never decreased.
     */
    public int count;
    /**
     * Registration time, or -1 while stopped; the listener compares it with Config.SENSOR_TIMEOUT.
     */
    long startTime = -1L;

    public static final class InstanceHolder {
        private static final LightSensor instance = new LightSensor();

        public static LightSensor getInstance() {
            return instance;
        }
    }

    private final class TimeoutTask implements Runnable {

        @Override
        public final void run() {
            Logger.logResource(R.string.geek_sdk_log_973);
            stop();
        }
    }

    /**
     * Unregisters the listener and drops every pending handler task. It keeps the manager, sensor,
     * listener and handler for the next start, and leaves samples intact for isBright.
     */
    public final void stop() {
        synchronized (lock) {
            if (registered) {
                if (sensorManager != null) {
                    SdkLog.logMessage("光照传感器 关闭光照传感器");
                    sensorManager.unregisterListener(sensorListener);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                registered = false;
                lastSampleTime = 0;
                startTime = -1;
            }
        }
    }


    /**
     * 停止采样，返回平均光照是否大于1000
     */
    public final boolean isBright() {

        // Stopping first keeps the listener from adding readings while the list is averaged.
        stop();

        boolean isBright = false;

        if (null != samples) {
            int sampleCount = samples.size();

            if (sampleCount > 0) {

                float sum = 0;
                for (float s : samples) {
                    sum += s;
                }
                // For example, readings 800 and 1400 give 1100, which is above 1000, so the result
                // is true; an empty list gives false.
                float ave = sum / sampleCount;
                SdkLog.logMessage("光照传感器 光照平均值：" + ave);
                samples.clear();

                if (ave > 1000) {
                    isBright = true;
                }
            }
        }
        return isBright;
    }


    public final boolean start() {

        synchronized (lock) {
            if (registered) {
                return true;
            }

            // Readings from an earlier window are thrown away before a new one begins.
            samples.clear();

            if (sensorManager == null) {
                sensorManager = (SensorManager) GeekManager.getInstance().context.getSystemService(Context.SENSOR_SERVICE);
            }

            if (sensor == null && sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            }

            if (sensorListener == null) {
                sensorListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {

                        final long now = System.currentTimeMillis();

                        // A negative gap means the wall clock went backwards, so the baseline
                        // moves to now and this reading is dropped.
                        if (now - lastSampleTime < 0) {
                            lastSampleTime = now;
                            return;
                        }

                        // Once past the configured timeout, the listener cancels the pending
                        // timeout task and stops itself.
                        if (startTime > 0 && System.currentTimeMillis() - startTime > Config.SENSOR_TIMEOUT) {
                            Logger.logResource(R.string.geek_sdk_log_973);

                            synchronized (lock) {
                                if (handler != null) {
                                    handler.removeCallbacks(timeoutTask);
                                    handler.removeCallbacksAndMessages(null);
                                }
                            }

                            stop();
                        }

                        // Keeps at most one reading per 100 ms: with the last reading at 1000, a
                        // reading at 1050 is skipped and one at 1100 is kept.
                        if (lastSampleTime != 0 && now - lastSampleTime < 100) {
                            return;
                        }

                        lastSampleTime = now;

                        float accuracy = event.accuracy;
                        float strength = event.values[0];

                        samples.add(strength);

                        SdkLog.logMessage("光照传感器精度：" + accuracy + " , 强度 ： " + strength);

                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }
                };
            }

            if (sensorManager != null) {
                SdkLog.logMessage("注册光照传感器");
                // The listener is called at the SENSOR_DELAY_UI rate. Registration and the timeout
                // happen only when a sensor manager was obtained, but start returns true in both
                // cases.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
                ++count;

                startTime = System.currentTimeMillis();

                GeekManager.reportScanEvent(EventType.REGISTER_LIGHT_SENSOR);

                registered = true;

                SdkLog.logResource(R.string.geek_sdk_log_713);

                // The handler is chosen once. On a looper thread other than the main one it is bound
                // to that looper; otherwise a shared handler from HandlerManager is used.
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

                // Removing first leaves a single timeout pending, which fires five seconds after
                // this registration.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, 5 * 1000);
            }

            return true;
        }

    }
}
