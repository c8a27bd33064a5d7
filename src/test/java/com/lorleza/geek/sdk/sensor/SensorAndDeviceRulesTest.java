/*
 * Three device rules are tested under Robolectric. Light, pressure and step monitoring start from
 * a thread with no looper. DeviceInfo.decompressBytes gives null for cut-off deflate data.
 * DeviceInfo.formatDecimal5 rounds correctly under a comma locale. GeekManager's shared context is
 * swapped for the test application before each test and put back after it. The tests also restore
 * the monitor's registered flag and the default locale in finally blocks.
 */
package com.lorleza.geek.sdk.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.thread.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class SensorAndDeviceRulesTest {

    private Application app;
    /**
     * The context GeekManager held before the test; tearDown puts it back so the singleton is not
     * left holding this test's application.
     */
    private Context oldContext;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        oldContext = GeekManager.getInstance().context;
        GeekManager.getInstance().context = app;
    }

    @After
    public void tearDown() {
        GeekManager.getInstance().context = oldContext;
    }

    /** Runs the call on a plain thread with no looper and returns what it returned or threw. */
    private static Object onPlainThread(final Callable<?> call) throws Exception {
        // The AtomicReference carries the result across threads. A Throwable is stored in place of
        // a result, so an exception shows up as a wrong value in the caller's assertEquals or
        // assertNull.
        final AtomicReference<Object> out = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                out.set(call.call());
            } catch (Throwable e) {
                out.set(e);
            }
        });
        // The thread is a daemon, so a hung call cannot stop the JVM from exiting. join waits at
        // most five seconds, and a thread still alive then fails the test, which is how an endless
        // loop is caught.
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse("call still running", t.isAlive());
        return out.get();
    }

    /** Light, pressure and step monitoring start from a thread that has no looper instead of throwing. */
    @Test
    public void sensorsStartFromThreadWithoutLooper() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Pressure and accelerometer sensors are added to the shadow SensorManager so those sensor
        // types exist when the monitors start.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        SensorMonitor monitor = SensorMonitor.InstanceHolder.getInstance();
        monitor.context = app;
        // The singleton's registered flag is forced to true for the test; the old value goes back
        // in finally.
        boolean wasRegistered = monitor.registered;
        monitor.registered = true;
        SensorCounter counter = SensorCounter.getInstance();
        counter.dataSource = monitor;
        // The counter keeps its first handler for the process; a fresh choice is what is tested.
        counter.handler = null;
        try {
            // Each start runs on its own looper-less thread. A result of true means it started,
            // while a thrown exception is returned in its place and fails the comparison.
            assertEquals(true, onPlainThread(() -> LightSensor.InstanceHolder.getInstance().start()));
            assertEquals(true, onPlainThread(() -> PressureSensor.InstanceHolder.getInstance().start(5000)));
            assertEquals(true, onPlainThread(() -> counter.startMonitor(5)));
        } finally {
            // stopAll runs even when an assertion fails, so the shared counter is not left running
            // for later tests.
            counter.stopAll();
            monitor.registered = wasRegistered;
        }
    }

    /** Truncated deflate data gives null instead of looping for ever. */
    @Test
    public void truncatedDeflateDataGivesNull() throws Exception {
        // A fixed seed makes the 5000 random bytes the same on every run; random data barely
        // compresses, so the stream is long enough to cut in half.
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // deflate fills at most 1024 bytes per call and returns the count written. Looping until
        // finished collects the whole stream, including its end.
        while (!d.finished()) {
            bos.write(buf, 0, d.deflate(buf));
        }
        byte[] whole = bos.toByteArray();
        assertArrayEquals(data, DeviceInfo.decompressBytes(whole));
        // The first half lacks the stream's end, so inflating it cannot complete. The expected
        // result is null within five seconds rather than a hang.
        final byte[] half = Arrays.copyOf(whole, whole.length / 2);
        assertNull(onPlainThread(() -> DeviceInfo.decompressBytes(half)));
    }

    /** Rounding to five places works where the default locale writes a decimal comma. */
    @Test
    public void fiveDecimalsUnderCommaLocale() {
        Locale old = Locale.getDefault();
        // The German locale writes a decimal comma. 1.234567 rounded to five places is 1.23457,
        // and the zero delta demands an exact match.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.23457, DeviceInfo.formatDecimal5(1.234567), 0);
        } finally {
            Locale.setDefault(old);
        }
    }
}
