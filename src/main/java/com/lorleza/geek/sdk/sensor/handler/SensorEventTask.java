/*
 * Processes one sensor event on the handler thread for SensorMonitor, whose fields it reads and
 * updates directly. For the step counter, it reports each new count to the listeners. For the
 * accelerometer, it tracks rises and falls of the acceleration magnitude and measures each
 * completed peak against the valley before it. It reports a shake after a run of strong peaks and
 * adapts the threshold from recent peak strengths. Listener calls happen only while the monitor is
 * registered, and only under its lock.
 */
package com.lorleza.geek.sdk.sensor.handler;

import android.hardware.SensorEvent;

import com.lorleza.geek.sdk.sensor.SensorMonitor;
import com.lorleza.geek.sdk.sensor.listener.StepListener;

import java.lang.ref.SoftReference;
import java.util.Iterator;

/**
 * @desp sensor线程
 */
public final class SensorEventTask implements Runnable {


    /**
     * A soft reference; once it is cleared, run does nothing.
     */
    private SoftReference<SensorMonitor> ownerRef;
    public SensorEvent event;
    public SensorEventTask(final SensorMonitor owner) {
        this.ownerRef = new SoftReference<SensorMonitor>(owner);
    }

    @Override
    public final void run() {
        SensorMonitor owner;
        if ((owner = this.ownerRef.get()) != null && event != null) {
            // Copied to a local because the sensor callback can store a newer event in the field
            // while this runs.
            final SensorEvent event = this.event;
            if (owner.useStepCounter) {
                // The step counter's first value, a float, is cut to a whole count.
                final long stepCount = (long) event.values[0];
                if (owner.lastStepCount != stepCount) {
                    owner.lastStepCount = stepCount;
                    if (owner.registered) {
                        synchronized (owner.lock) {
                            if (!owner.listeners.isEmpty()) {
                                final Iterator<StepListener> iterator = owner.listeners.iterator();
                                while (iterator.hasNext()) {
                                    iterator.next().onStepCountChanged(stepCount);
                                }
                            }
                        }
                    }
                }
            } else {
                final float x = event.values[0];
                final float y = event.values[1];
                final float z = event.values[2];
                final float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
                // peak detection needs a previous magnitude to compare with
                if (owner.lastMagnitude != 0.0f) {
                    final float previous = owner.lastMagnitude;
                    final boolean wasInPeak = owner.inPeak;
                    int endedPeakCount = 0;
                    // A rising or equal magnitude extends the climb and counts its samples; a drop
                    // records how many samples the climb had and resets the count.
                    if (magnitude >= previous) {
                        owner.inPeak = true;
                        owner.peakCount++;
                    } else {
                        endedPeakCount = owner.peakCount;
                        owner.peakCount = 0;
                        owner.inPeak = false;
                    }
                    final boolean peakEnded;
                    // A peak ends on the first drop after a climb of at least two samples, or
                    // after a shorter climb whose top reached 20. Example: magnitudes 9.0, 9.5,
                    // 10.5, 11.8, 10.2 climb three samples from a valley of 9.0 and end with a
                    // peak of 11.8, a force of 2.8.
                    if (!owner.inPeak && wasInPeak && (endedPeakCount >= 2 || previous >= 20.0f)) {
                        owner.peakValue = previous;
                        peakEnded = true;
                    } else {
                        // The first rise after a fall records the value before it as the valley.
                        if (!wasInPeak && owner.inPeak) {
                            owner.valleyValue = previous;
                        }
                        peakEnded = false;
                    }
                    if (peakEnded) {
                        owner.previousStepTime = owner.lastStepTime;
                        final long now = System.currentTimeMillis();
                        // A peak less than 500 ms after the last accepted step is ignored
                        // entirely, including by the threshold window.
                        if (now - owner.previousStepTime >= 500L) {
                            final float force = owner.peakValue - owner.valleyValue;
                            // A peak counts as a step when its force reaches the smaller of
                            // threshold and 1.3.
                            if (force >= owner.threshold || force >= 1.3f) {
                                owner.lastStepTime = now;
                            }
                            if (force >= owner.threshold) {
                                boolean shaking = false;
                                // lastStepTime was just set to now, so this is the gap between two
                                // accepted strong peaks. Example: strong peaks at t, t+1000 and
                                // t+1800 ms, the first long after any earlier step, give burst
                                // counts 0, 1 and 2, and the third reports a shake. A gap of 2000
                                // ms or more resets the count.
                                if (owner.lastStepTime - owner.previousStepTime < 2000L) {
                                    owner.stepBurstCount++;
                                    shaking = owner.stepBurstCount >= 2;
                                } else {
                                    owner.stepBurstCount = 0;
                                }
                                if (shaking) {
                                    if (owner.registered) {
                                        synchronized (owner.lock) {
                                            if (!owner.listeners.isEmpty()) {
                                                final Iterator<StepListener> iterator = owner.listeners.iterator();
                                                while (iterator.hasNext()) {
                                                    iterator.next().onShakeDetected();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (force >= 1.3f) {
                                float newThreshold = owner.threshold;
                                // The first four forces only fill the window; threshold starts
                                // changing from the fifth force on.
                                if (owner.peakIndex < 4) {
                                    owner.stepPeaks[owner.peakIndex] = force;
                                    owner.peakIndex++;
                                } else {
                                    // adapt the threshold to the moving average of the last four peaks
                                    final float[] peaks = owner.stepPeaks;
                                    float sum = 0.0f;
                                    for (int i = 0; i < 4; i++) {
                                        sum += peaks[i];
                                    }
                                    // The average covers the four stored forces before this one is
                                    // added. Example: 2.8, 3.5, 4.0 and 3.7 sum to 14.0 with an
                                    // average of 3.5, so threshold becomes 2.0, and 2.8 drops out
                                    // as the new force is appended.
                                    final float average = sum / 4.0f;
                                    if (average >= 8.0f) {
                                        newThreshold = 4.3f;
                                    } else if (average >= 7.0f) {
                                        newThreshold = 3.3f;
                                    } else if (average >= 4.0f) {
                                        newThreshold = 2.3f;
                                    } else if (average >= 3.0f) {
                                        newThreshold = 2.0f;
                                    } else {
                                        newThreshold = 1.3f;
                                    }
                                    for (int i = 1; i < 4; i++) {
                                        owner.stepPeaks[i - 1] = owner.stepPeaks[i];
                                    }
                                    owner.stepPeaks[3] = force;
                                }
                                owner.threshold = newThreshold;
                            }
                        }
                    }
                }
                owner.lastMagnitude = magnitude;
            }
            // Cleared so that a queued run with no new event does nothing.
            this.event = null;
        }
    }
}
