package com.lorleza.geek.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {

    @Test
    public void initNegotiatesKeyAndReleaseStops() throws Exception {
        JSONObject result = initSdk();
        assertEquals(BaseGeekCallback.INIT_RESULT_SUCCESS, result.getInt("code"));
        assertNotNull(cloud.currentKey());
        assertTrue(BaseGeekSdk.isRunning());

        BaseGeekSdk.release();
        awaitEvent(116);
        assertFalse(BaseGeekSdk.isRunning());
    }
}
