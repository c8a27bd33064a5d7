/*
 * Common base for the SDK tests. Before each test it clears the crypto key and starts a new
 * CloudStandIn; after each test it releases the SDK and stops the server. Every callback is queued
 * in events as an object holding the type and the payload's string form. initSdk builds a config
 * from fixed credentials plus the server's URLs. awaitEvent runs the main looper while taking
 * events off that queue, and it discards events of other types, so tests await types in the order
 * they expect them.
 */
package com.lorleza.geek.sdk;

import static org.junit.Assert.fail;

import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.stubs.CloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the cloud stand-in and records every callback the SDK delivers. */
public abstract class SdkTestBase {

    protected CloudStandIn cloud;
    protected final LinkedBlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    /**
     * The payload is kept as its string form so any JSON value fits in one queue entry.
     */
    protected final BaseGeekCallback callback = (type, json) -> {
        try {
            events.add(new JSONObject().put("type", type).put("json", String.valueOf(json)));
        } catch (Exception ignored) {
        }
    };

    /** Each test is a fresh install: a key negotiated with an earlier test's stand-in is forgotten. */
    @Before
    public void startCloud() throws Exception {
        CryptoUtils.setKey(null);
        cloud = new CloudStandIn();
        cloud.start();
    }

    @After
    public void stopAll() {
        BaseGeekSdk.release();
        cloud.stop();
    }

    protected JSONObject initConfig() throws Exception {
        JSONObject config = new JSONObject()
                .put(BaseGeekSdk.INIT_PARAM_CONTEXT, RuntimeEnvironment.getApplication())
                .put(BaseGeekSdk.INIT_PARAM_UUID, "uuid-1")
                .put(BaseGeekSdk.INIT_PARAM_TOKEN, "token-1")
                .put(BaseGeekSdk.INIT_PARAM_ACCESS_KEY, "access-1");
        // Adds the endpoint keys and URLs the running server reports, so the SDK talks only to it.
        for (Map.Entry<String, String> e : cloud.initUrls().entrySet()) {
            config.put(e.getKey(), e.getValue());
        }
        return config;
    }

    /** The next event of the given type, waiting up to ten seconds while the main looper runs. */
    protected JSONObject awaitEvent(int type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks the SDK posted there. Without it, they would
            // never reach the queue.
            ShadowLooper.idleMainLooper();
            JSONObject e = events.poll(50, TimeUnit.MILLISECONDS);
            // An event of any other type is taken off the queue and lost.
            if (e != null && e.getInt("type") == type) {
                return new JSONObject(e.getString("json"));
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no event " + type);
        return null;
    }

    protected JSONObject initSdk() throws Exception {
        BaseGeekSdk.init(initConfig(), callback);
        return awaitEvent(BaseGeekCallback.EVENT_SDK_INIT);
    }
}
