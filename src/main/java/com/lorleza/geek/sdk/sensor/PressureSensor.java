/*
 * Collects barometric readings and stores their average in a backup file. start(timeout) registers
 * a listener that keeps at most one reading per 100 ms. On the tenth reading the listener stops
 * the sensor, averages the batch and writes it as JSON through BackupFiles; if timeout
 * milliseconds pass first, a handler task calls stop instead. stop releases the manager, sensor,
 * listener, handler and timeout task, so each start acquires them again. lock guards the
 * registration state that start shares with the timeout path.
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
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.Logger;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 开启压力传感器
 */
public final class PressureSensor {

    private SensorManager sensorManager;
    private Sensor sensor;
    private SensorEventListener sensorListener;
    /**
     * Set once registration succeeds and cleared by stop. While it is set, start returns true
     * without changing the pending timeout.
     */
    private boolean registered;
    final Object lock = new Object();
    /**
     * 样本数据
     */
    List<Float> samples = new ArrayList<Float>();
    /**
     * Epoch milliseconds of the last kept reading; 0 lets the next reading through without
     * throttling.
     */
    long lastSampleTime = 0;
    /**
     * 用来做超时任务
     */
    Handler handler;
    TimeoutTask timeoutTask;

    /**
     * Registration time, or -1 when stopped; a reading that arrives more than
     * Config.SENSOR_TIMEOUT after it stops the sensor.
     */
    long startTime = -1L;

    public static final class InstanceHolder {
        private static final PressureSensor instance = new PressureSensor();

        public static PressureSensor getInstance() {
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
     * Resources are released only inside the sensorManager check, and samples are left alone. The
     * ten-reading path relies on this when it averages after calling stop.
     */
    public final void stop() {
        synchronized (lock) {
            if (registered) {
                if (sensorManager != null) {
                    SdkLog.logMessage("unRegister pressure");
                    sensorManager.unregisterListener(sensorListener);
                    if (handler != null) {
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                    }

                    sensorListener = null;
                    sensorManager = null;
                    sensor = null;
                    timeoutTask = null;
                }
                registered = false;
                lastSampleTime = 0;
                startTime = -1;
            }
        }
    }

    public final boolean start(final int timeout) {

        synchronized (lock) {
            if (registered) {
                return true;
            }

            // A new collection window starts empty, dropping any partial batch left behind by a
            // timeout.
            samples.clear();

            if (sensorManager == null) {
                sensorManager = (SensorManager) GeekManager.getInstance().context.getSystemService(Context.SENSOR_SERVICE);
            }

            if (sensor == null && sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            }

            // Returns false only when the device has no default pressure sensor; nothing is then
            // registered and no timeout is scheduled.
            if (sensor == null) {
                SdkLog.logMessage("not has pressure");
                return false;
            }

            if (sensorListener == null) {
                sensorListener = new SensorEventListener() {
                    @Override
                    public final void onSensorChanged(SensorEvent event) {

                        // Any exception in the callback, including one from JSONObject.put, is
                        // caught and dropped, so a failing reading stores nothing.
                        try {
                            final long now = System.currentTimeMillis();

                            // A backwards clock step resets the baseline to now and throws this
                            // reading away.
                            if (now - lastSampleTime < 0) {
                                lastSampleTime = now;
                                return;
                            }

                            // Once past the configured timeout, the listener cancels pending tasks
                            // and stops itself.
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

                            // With the last kept reading at 2000, a reading at 2080 is skipped and
                            // one at 2100 is kept.
                            if (lastSampleTime != 0 && now - lastSampleTime < 100) {
                                return;
                            }

                            lastSampleTime = now;

                            float pressure = event.values[0];

                            samples.add(pressure);

                            // Ten kept readings complete a batch, so a batch spans at least 900 ms
                            // at the 100 ms spacing.
                            if (samples.size() >= 10) {

                                SdkLog.logMessage("meet pressure count");

                                stop();

                                int sampleCount = samples.size();

                                if (sampleCount > 0) {

                                    float sum = 0;
                                    for (float s : samples) {
                                        sum += s;
                                    }

                                    // For example, ten readings that sum to 10132 average 1013.2,
                                    // which is stored as pressure along with the current time.
                                    float ave = sum / sampleCount;

                                    JSONObject object = new JSONObject();
                                    object.put("pressure", ave);
                                    object.put("time", System.currentTimeMillis());

                                    // Stored as JSON with the averaged "pressure" and "time" in
                                    // epoch milliseconds, under the fixed name given as the first
                                    // argument.
                                    BackupFiles.write("sd47493650505249363325132", object.toString());

                                    SdkLog.logMessage("pressure sum：" + sum + " , ava: " + ave);

                                    // Clearing after the write means each stored value covers
                                    // exactly one batch.
                                    samples.clear();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }
                };
            }

            if (sensorManager != null) {
                SdkLog.logMessage("register pressure");
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                startTime = System.currentTimeMillis();

                GeekManager.reportScanEvent(EventType.REGISTER_SENSOR);

                registered = true;

                SdkLog.logResource(R.string.geek_sdk_log_713);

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

                // The timeout fires after the caller's timeout in milliseconds; removing first
                // keeps only one pending.
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, timeout);
            }

            return true;
        }

    }
}
