/*
 * Listens to one hardware sensor, the step counter or the accelerometer, and turns its callbacks
 * into work on handler 3 of HandlerManager. The listener drops events that come too soon or, for
 * the accelerometer, barely change. It then hands the newest event to a single reused
 * SensorEventTask, which updates the step and peak fields here and calls the StepListeners.
 * register, unregister and the task's listener loops all lock on the object shared with
 * SensorCounter. register only works once registered is true and context is set, and unregister
 * resets the detection state so a later register starts fresh.
 */
package com.lorleza.geek.sdk.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.event.EventType;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.sensor.handler.SensorEventTask;
import com.lorleza.geek.sdk.sensor.listener.StepListener;
import com.lorleza.geek.sdk.thread.SdkLog;

import java.util.HashSet;

public final class SensorMonitor {
	long									lastEventTime		=	0;
	public Context							context				=	null;
	public final Object						lock				=	SensorCounter.lock;
	/**
	 * Holds the last four peak-to-valley forces that SensorEventTask averages to set threshold;
	 * peakIndex counts the slots filled, up to 4.
	 */
	public float[]							stepPeaks			=	new float[4];
	public int								peakIndex			=	0;
	public float							threshold			=	1.3f;

	public volatile HashSet<StepListener>	listeners			=	new HashSet<>();
	public boolean							useStepCounter;
	public boolean							inPeak;
	public int								peakCount;
	public float							peakValue;
	public float							valleyValue;
	/**
	 * -1 means no count has been seen yet, so the first step counter reading always differs and is
	 * reported.
	 */
	public long								lastStepCount		=	-1;

	public long								lastStepTime;
	public long								previousStepTime;

	public float							lastMagnitude;
	volatile boolean						listening;

	float									lastY;
	float									lastX;
	float									lastZ;
	public int								stepBurstCount;

	public volatile boolean					registered			=	false;
	public volatile SensorManager			sensorManager;
	public volatile Sensor					sensor;
	public volatile SensorEventListener		sensorListener;

	private SensorMonitor() {
	}

	/**
	 * Returns false until registered is set or when no listener could be registered, and true at
	 * once while already listening. The sensor type follows useStepCounter only on the first call,
	 * because the chosen sensor is cached and unregister does not clear it.
	 */
	public final boolean register() {
		synchronized (lock) {
			if (!registered) {
				return false;
			}
			if (listening) {
				return true;
			}
			if (sensorManager == null) {
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			}
			if (sensor == null && sensorManager != null) {
				sensor = sensorManager.getDefaultSensor(useStepCounter ? Sensor.TYPE_STEP_COUNTER : Sensor.TYPE_ACCELEROMETER);
			}
			if (sensorListener == null) {
				sensorListener = new SensorEventListener() {
					@Override
					public void onSensorChanged(final SensorEvent event) {
						final long now = System.currentTimeMillis();
						// A clock set backwards gives a negative gap; the event is dropped and the
						// reference time restarts from now.
						if (now - lastEventTime < 0) {
							lastEventTime = now;
							return;
						}
						// This is called for each event that passes the clock check, before the
						// 100 ms throttle is applied.
						SensorCounter.getInstance().onTimeout();
						// Example: after an event kept at 1000 ms, one at 1060 is dropped and one
						// at 1120 is kept. A lastEventTime of 0 means nothing has been kept yet.
						if (lastEventTime != 0 && now - lastEventTime < 100) {
							return;
						}
						lastEventTime = now;
						if (!useStepCounter && event.values.length >= 3) {
							final float x = event.values[0];
							final float y = event.values[1];
							final float z = event.values[2];
							// lastEventTime is already updated, so a reading dropped here for
							// moving less than 0.2 on every axis still restarts the 100 ms window.
							if (Math.abs(lastX - x) < 0.2 && Math.abs(lastY - y) < 0.2 && Math.abs(lastZ - z) < 0.2) {
								return;
							} else {
								lastX = x;
								lastY = y;
								lastZ = z;
							}
						}
						if (eventTask == null) {
							eventTask = new SensorEventTask(SensorMonitor.this);
						}
						try {
							// One task is reused: removing any pending post before posting keeps
							// at most one run queued, and that run reads whichever event was
							// stored last.
							eventTask.event = event;
							HandlerManager.getInstance().getHandler(3).removeCallbacks(eventTask);
							HandlerManager.getInstance().getHandler(3).post(eventTask);
						} catch (final Exception e) {
						}
					}

					@Override
					public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
					}
				};
			}
			if (sensorManager != null) {
				// listening stays false when registerListener fails, as it does with a null sensor.
				listening = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				SdkLog.logResource(R.string.geek_sdk_log_713);
				if (sensor != null) {
					if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
						GeekManager.getInstance().reportScanEvent(EventType.REGISTER_STEP_COUNTER_SENSOR);
					} else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						GeekManager.getInstance().reportScanEvent(EventType.REGISTER_ACCELEROMETER_SENSOR);
					}
				}
			}
			return listening;
		}
	}

	/**
	 * The task is created on the first accepted event and kept across unregister and register.
	 */
	SensorEventTask	eventTask;

	public final void unregister() {
		synchronized (lock) {
			// Does nothing unless a listener is active, so a second call, or one after a failed
			// register, leaves the fields untouched.
			if (listening) {
				if (sensorManager != null) {
					sensorManager.unregisterListener(sensorListener);
					if (sensor != null) {
						if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
							GeekManager.getInstance().reportScanEvent(EventType.UNREGISTER_STEP_COUNTER_SENSOR);
						} else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
							GeekManager.getInstance().reportScanEvent(EventType.UNREGISTER_ACCELEROMETER_SENSOR);
						}
					}
				}
				peakIndex = 0;
				inPeak = false;
				peakCount = 0;
				peakValue = 0;
				valleyValue = 0;
				lastStepTime = 0;
				previousStepTime = 0;
				lastMagnitude = 0;
				threshold = 8;
				lastEventTime = 0;
				stepBurstCount = 0;
				lastY = 0;
				lastX = 0;
				lastZ = 0;
				listening = false;
				// Set back to -1 so the first count after the next register is reported again.
				lastStepCount = -1;
			}
		}
	}

	public static final class InstanceHolder {

		private static final SensorMonitor	INSTANCE	= new SensorMonitor();

		public static SensorMonitor getInstance() {
			return INSTANCE;
		}
	}
}
