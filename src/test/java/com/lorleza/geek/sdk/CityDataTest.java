package com.lorleza.geek.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.location.ApCacheManager;
import com.lorleza.geek.sdk.location.FenceManager;
import com.lorleza.geek.sdk.location.HandlerManager;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.stubs.CacheService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A city change fetches the city's cache config; its data, once downloaded, answers the fence and city queries. */
@RunWith(RobolectricTestRunner.class)
public class CityDataTest extends SdkTestBase {

    /** 200 m of latitude. */
    private static final double M200 = 200 / 111320.0;

    @Test
    public void cityDataAnswersFenceAndCityQueries() throws Exception {
        assertNull(BaseGeekSdk.calcFenceDistance(121.475, 31.231, "WGS84", "Shanghai", null));
        initSdk();

        // The downloads wait on the download thread while the city's data is handed over as a verified download would
        // (with the hidden item keys blank, the downloads themselves are refused).
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Handler downloads = HandlerManager.getInstance().getHandler(1);
        downloads.post(() -> {
            try {
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(BaseGeekSdk.updateInfo(null, "Shanghai"));
        long end = System.currentTimeMillis() + 10000;
        while ((ApCacheManager.getInstance().pendingTask == null || FenceManager.getInstance().pendingFence == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ResourceItem ap = ApCacheManager.getInstance().pendingTask;
        ResourceItem fence = FenceManager.getInstance().pendingFence;
        int city = DeviceInfo.currentCode();
        assertEquals(city, ap.progress);
        FenceManager.getInstance().onRecordUpdated(true, CacheService.content(fence.url), true, city, 5013);
        ApCacheManager.getInstance().onRecordUpdated(true, CacheService.content(ap.url), true, city, 5011);
        hold.countDown();
        downloads.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals("SH310002", DatabaseUtil.findRecordByKeyAndName("NR-Books-Guest", "703a0e200001").poi);
        assertTrue(BaseGeekSdk.checkCurrentCityScene(" shanghai "));

        // Inside the first shop's fence (about 19 m from its edges), and 200 m south of it (180 m from its edge).
        assertEquals(-19, BaseGeekSdk.calcFenceDistance(121.475, 31.231, "WGS84", "Shanghai", null)[0], 1.5);
        Double[] south = BaseGeekSdk.calcFenceDistance(121.475, 31.231 - M200, "WGS84", "Shanghai",
                new JSONArray().put("310100").put("110000"));
        assertEquals(180, south[0], 3);
        assertTrue(Double.isNaN(south[1]));

        assertFalse(BaseGeekSdk.checkCurrentCityScene("Beijing"));
        assertFalse(BaseGeekSdk.checkCurrentCityScene(""));
    }
}
