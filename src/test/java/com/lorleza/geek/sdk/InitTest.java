/*
 * Robolectric tests of SDK start-up and shutdown. They cover init success and key negotiation,
 * each init error code, release stopping what scene recognition started, and settings such as the
 * scene function and temperature reaching the code that reads them. Results are read as callback
 * events: type 101 for init and 116 for release.
 */
package com.lorleza.geek.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;

import com.lorleza.geek.sdk.location.ApCacheManager;
import com.lorleza.geek.sdk.model.ResourceItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {

    @Test
    public void initNegotiatesKeyAndReleaseStops() throws Exception {
        JSONObject result = initSdk();
        assertEquals(BaseGeekCallback.INIT_RESULT_SUCCESS, result.getInt("code"));
        // A successful init leaves the test cloud holding a negotiated key.
        assertNotNull(cloud.currentKey());
        assertTrue(BaseGeekSdk.isRunning());
        // A second init while the SDK is running is answered with INIT_RESULT_REGISTERED rather
        // than a new start.
        BaseGeekSdk.init(initConfig(), callback);
        assertEquals(BaseGeekCallback.INIT_RESULT_REGISTERED, awaitEvent(101).getInt("code"));

        BaseGeekSdk.startSceneRecognization();
        // The sleep and the looper idle give the handler threads time to start, so the snapshot
        // below finds them.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        // The threads are collected before release so the test can later join the very threads
        // that existed while the SDK was running.
        List<Thread> handlerThreads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("geek_handler")) {
                handlerThreads.add(t);
            }
        }
        BaseGeekSdk.release();
        assertEquals(BaseGeekCallback.RELEASE_RESULT_SUCCESS, awaitEvent(116).getInt("code"));
        assertFalse(BaseGeekSdk.isRunning());
        // What startSceneRecognization started is stopped: receivers, sensor listeners, handler threads.
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(0, shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().size());
        // join waits up to two seconds per thread; a thread that is still alive fails the test
        // with its name as the message.
        for (Thread t : handlerThreads) {
            t.join(2000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void initErrorPaths() throws Exception {
        // Each call breaks one required input of an otherwise valid config and expects its own
        // code, in this order: null config, no context, blank UUID, blank access key.
        BaseGeekSdk.init(null, callback);
        assertEquals(BaseGeekCallback.INIT_RESULT_PARAMS_JSON_NULL, awaitEvent(101).getInt("code"));
        JSONObject config = initConfig();
        config.remove(BaseGeekSdk.INIT_PARAM_CONTEXT);
        BaseGeekSdk.init(config, callback);
        assertEquals(BaseGeekCallback.INIT_RESULT_CONTEXT_NULL, awaitEvent(101).getInt("code"));
        BaseGeekSdk.init(initConfig().put(BaseGeekSdk.INIT_PARAM_UUID, ""), callback);
        assertEquals(BaseGeekCallback.INIT_RESULT_UID_NULL, awaitEvent(101).getInt("code"));
        BaseGeekSdk.init(initConfig().put(BaseGeekSdk.INIT_PARAM_ACCESS_KEY, ""), callback);
        assertEquals(BaseGeekCallback.INIT_RESULT_ACCESS_KEY_IS_NULL, awaitEvent(101).getInt("code"));
        // A transit result given with null as the third init argument yields
        // INIT_RESULT_GEEK_CLOUD_CLIENT_IS_NULL.
        BaseGeekSdk.init(initConfig().put(BaseGeekSdk.INIT_PARAM_INTERFACE_TRANSIT_RESULT, new JSONObject()), callback, null);
        assertEquals(BaseGeekCallback.INIT_RESULT_GEEK_CLOUD_CLIENT_IS_NULL, awaitEvent(101).getInt("code"));
    }

    @Test
    public void settingsReachTheirReaders() throws Exception {
        // A scene function reporting STOP makes init fail with its own code; START lets the next
        // init succeed.
        BaseGeekSdk.setSceneFunction(sceneFunction(BaseGeekSdk.GEEK_SCENE_FUNCTION_STOP));
        BaseGeekSdk.init(initConfig(), callback);
        assertEquals(BaseGeekCallback.INIT_RESULT_GEEK_SCENE_FUNCTION_STOP, awaitEvent(101).getInt("code"));
        BaseGeekSdk.setSceneFunction(sceneFunction(BaseGeekSdk.GEEK_SCENE_FUNCTION_START));
        assertEquals(BaseGeekCallback.INIT_RESULT_SUCCESS, initSdk().getInt("code"));
        // Clears the scene function again after its two checks.
        BaseGeekSdk.setSceneFunction(null);

        // The delayed AP-cache download starts only at or above the configured temperature (0).
        ResourceItem item = new ResourceItem();
        // Only progress is set on the item; each result depends on the temperature set just before
        // that call.
        item.progress = 110100;
        BaseGeekSdk.setTemperature(-5);
        assertFalse(ApCacheManager.getInstance().startDelayDownload(Collections.singletonList(item)));
        BaseGeekSdk.setTemperature(37);
        assertTrue(ApCacheManager.getInstance().startDelayDownload(Collections.singletonList(item)));
    }

    /**
     * Builds a scene function with a fixed status that always reports the hotspot as closed.
     */
    private static GeekSceneFunctionInterface sceneFunction(int status) {
        return new GeekSceneFunctionInterface() {
            @Override
            public boolean isHotspotOpen() {
                return false;
            }

            @Override
            public int sceneFunctionStatus() {
                return status;
            }
        };
    }
}
