/*
 * Minimal host-app walkthrough run as a test. It starts CloudStandIn, inits the SDK with example
 * credentials plus the server's URLs, prints every callback, waits for the init event, prints the
 * running state and version name, then releases the SDK and stops the server. It asserts nothing;
 * its output is what matters.
 */
package com.lorleza.geek.sdk.example;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.BaseGeekSdk;
import com.lorleza.geek.stubs.CloudStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part: init against the cloud stand-in, print each callback, release.
 * Run: mvn -B -ntp test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start();
        // The callback counts this latch down when the init event arrives.
        CountDownLatch initDone = new CountDownLatch(1);
        BaseGeekCallback callback = (type, json) -> {
            System.out.println("callback " + type + " " + json);
            if (type == BaseGeekCallback.EVENT_SDK_INIT) {
                initDone.countDown();
            }
        };

        JSONObject config = new JSONObject()
                .put(BaseGeekSdk.INIT_PARAM_CONTEXT, RuntimeEnvironment.getApplication())
                .put(BaseGeekSdk.INIT_PARAM_UUID, "example-uuid")
                .put(BaseGeekSdk.INIT_PARAM_TOKEN, "example-token")
                .put(BaseGeekSdk.INIT_PARAM_ACCESS_KEY, "example-access-key");
        for (Map.Entry<String, String> url : cloud.initUrls().entrySet()) {
            config.put(url.getKey(), url.getValue());
        }
        BaseGeekSdk.init(config, callback);
        // Up to 100 rounds of 100 ms, about ten seconds. Each round idles the main looper so the
        // init callback can be delivered.
        for (int i = 0; i < 100 && !initDone.await(100, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        // Printed whether or not init finished in time.
        System.out.println("running " + BaseGeekSdk.isRunning() + ", version " + BaseGeekSdk.getVersionName());

        BaseGeekSdk.release();
        cloud.stop();
    }
}
