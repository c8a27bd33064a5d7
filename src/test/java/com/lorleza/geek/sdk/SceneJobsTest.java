/*
 * Drives scene recognition through BaseGeekSdk: shop entry and exit by wifi, the test-mode mock
 * run, and scene queries against stored fences. Timed jobs run because the tests move
 * Robolectric's main-looper clock forward. scan replaces the shadow WifiManager's results.
 * advanceFor steps the clock one second at a time while draining the shared events queue, and
 * advanceUntil, mockCodes and poiOf narrow its output to one event, a list of mock codes, or the
 * first poiId. storeCoffeeFence writes the first shop's fence straight into the database so
 * queryScene has something to match.
 */
package com.lorleza.geek.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.stubs.ShopData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest extends SdkTestBase {

    private static final String COFFEE_BSSID = "3c:46:d8:10:00:01";

    /**
     * Each BSSID becomes one result with SSID "ap-" plus the BSSID, level -50 and 2412 MHz.
     * Calling it with no arguments gives an empty scan.
     */
    private void scan(String... bssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            results.add(ShadowScanResult.newInstance("ap-" + bssid, bssid, "", -50, 2412));
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    /** The next events of the type (up to n, within maxSeconds of device time), moving the clock a second a step. */
    private List<JSONObject> advanceFor(int type, int n, int maxSeconds) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Besides maxSeconds of looper time, a 20-second wall-clock cap ends the loop if events
        // never arrive.
        long end = System.currentTimeMillis() + 20000;
        for (int s = 0; s < maxSeconds && found.size() < n && System.currentTimeMillis() < end; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Waits briefly for a callback sent from another thread, then drains the rest without
            // waiting. Events of other types are dropped, not put back.
            JSONObject e = events.poll(60, TimeUnit.MILLISECONDS);
            while (e != null) {
                if (e.getInt("type") == type) {
                    found.add(new JSONObject(e.getString("json")));
                }
                e = events.poll();
            }
        }
        return found;
    }

    private JSONObject advanceUntil(int type) throws Exception {
        // Allows up to 600 looper seconds. Because n is 1, the assertion means "at least one event
        // arrived".
        List<JSONObject> found = advanceFor(type, 1, 600);
        assertEquals("events " + type, 1, found.size());
        return found.get(0);
    }

    private static String poiOf(JSONObject event) throws Exception {
        return event.getJSONArray("data").getJSONObject(0).getString(Constants.KEY_POI_ID);
    }

    private List<Integer> mockCodes(int n) throws Exception {
        List<Integer> codes = new ArrayList<>();
        // Codes are kept in arrival order, so the assertions below check the sequence and not just
        // the set.
        for (JSONObject e : advanceFor(BaseGeekCallback.EVENT_SDK_MOCK, n, 600)) {
            codes.add(e.getInt("code"));
        }
        return codes;
    }

    @Test
    public void knownShopWifiEntersWith102AndLosingItLeavesWith103() throws Exception {
        initSdk();
        // The coffee shop's BSSID plus one the cloud does not know about.
        scan(COFFEE_BSSID, "00:11:22:33:44:55");
        BaseGeekSdk.startSceneRecognization();
        assertEquals("SH310001", poiOf(advanceUntil(BaseGeekCallback.EVENT_SDK_RESIDENT_SHOP)));

        // Dropping the shop's BSSID from the scan is enough to report leaving it.
        scan("00:11:22:33:44:55");
        assertEquals("SH310001", poiOf(advanceUntil(BaseGeekCallback.EVENT_SDK_LEAVE_SHOP)));

        BaseGeekSdk.stopSceneRecognization();
        scan(COFFEE_BSSID);
        // After stopping, the shop's BSSID coming back produces no entry within 70 looper seconds.
        assertEquals(0, advanceFor(BaseGeekCallback.EVENT_SDK_RESIDENT_SHOP, 1, 70).size());
    }

    @Test
    public void testRecognitionReportsMockStatesInOrder() throws Exception {
        initSdk();
        // A full test run reports starting, started, two waits and end.
        BaseGeekSdk.startSceneRecognizationForTest(50, 20000L);
        assertEquals(Arrays.asList(BaseGeekCallback.MOCK_STARTING, BaseGeekCallback.MOCK_STARTED,
                BaseGeekCallback.MOCK_WAIT_FOR_NEXT, BaseGeekCallback.MOCK_WAIT_FOR_NEXT, BaseGeekCallback.MOCK_END),
                mockCodes(5));

        BaseGeekSdk.stopSceneRecognizationForTest();
        // Stopping after the run has ended reports MOCK_NO_START.
        assertEquals(Arrays.asList(BaseGeekCallback.MOCK_NO_START), mockCodes(1));

        BaseGeekSdk.startSceneRecognizationForTest(50, 20000L);
        assertEquals(Arrays.asList(BaseGeekCallback.MOCK_STARTING, BaseGeekCallback.MOCK_STARTED), mockCodes(2));
        BaseGeekSdk.stopSceneRecognizationForTest();
        // Stopping mid-run reports MOCK_STOP, and no further mock events follow within 60 seconds.
        assertEquals(Arrays.asList(BaseGeekCallback.MOCK_STOP), mockCodes(1));
        assertEquals(0, advanceFor(BaseGeekCallback.EVENT_SDK_MOCK, 1, 60).size());
    }

    /** The coffee shop's fence, as the city data download stores it (GCJ-02). */
    private void storeCoffeeFence() throws Exception {
        ShopData.Shop shop = cloud.data().shops.get(0);
        JSONArray boundary = new JSONArray();
        for (double[] v : shop.fence) {
            // Vertices are converted from WGS-84 to GCJ-02 and stored with longitude first.
            double[] g = ShopData.wgs84ToGcj02(v[0], v[1]);
            boundary.put(new JSONArray().put(g[0]).put(g[1]));
        }
        JSONObject fence = new JSONObject().put("boundary", boundary).put(Constants.KEY_AREA_NAME, shop.id)
                .put(Constants.KEY_ID_LIST, new JSONArray().put(shop.category));
        DatabaseUtil.insertBoundaries(new JSONArray().put(fence), 1, "");
    }

    @Test
    public void queryAtShopAnswers112WithTheShop() throws Exception {
        initSdk();
        storeCoffeeFence();
        // Passing true makes the query wait for a location fix, which the simulated GPS location
        // then supplies.
        BaseGeekSdk.queryScene(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.475);
        fix.setLatitude(31.231);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        assertEquals("SH310001", poiOf(awaitEvent(BaseGeekCallback.EVENT_SDK_QUERY_SCENE)));

        double[] gcj = ShopData.wgs84ToGcj02(121.475, 31.231);
        // The same point given directly in GCJ-02 matches the same shop without waiting for a fix.
        BaseGeekSdk.queryScene(gcj[0], gcj[1], "GCJ02", null);
        assertEquals("SH310001", poiOf(awaitEvent(BaseGeekCallback.EVENT_SDK_QUERY_SCENE)));
    }

    @Test
    public void queryRejectsEarlyBadBusyAndOutsideCalls() throws Exception {
        initSdk();
        BaseGeekSdk.release();
        // After release, the query is refused with REQUIRE_INIT.
        BaseGeekSdk.queryScene(121.475, 31.231, "WGS84", null);
        assertEquals(BaseGeekCallback.QUERY_SCENE_RESULT_REQUIRE_INIT, awaitEvent(112).getInt("code"));
        initSdk();
        storeCoffeeFence();
        BaseGeekSdk.queryScene(0, 31.231, "WGS84", null);
        assertEquals(BaseGeekCallback.QUERY_SCENE_RESULT_PARAMETER_WRONG, awaitEvent(112).getInt("code"));
        // This point lies well away from the stored coffee fence.
        BaseGeekSdk.queryScene(121.60, 31.30, "WGS84", null);
        assertEquals(BaseGeekCallback.QUERY_SCENE_RESULT_OUTSIDE_FENCE, awaitEvent(112).getInt("code"));
        BaseGeekSdk.queryScene(false);
        assertEquals(BaseGeekCallback.QUERY_SCENE_RESULT_CELL_EMPTY, awaitEvent(112).getInt("code"));
        BaseGeekSdk.queryScene(true);
        // A second query while the first is still waiting for a fix gets LOCATION_REQUESTING.
        BaseGeekSdk.queryScene(true);
        assertEquals(BaseGeekCallback.QUERY_SCENE_RESULT_LOCATION_REQUESTING, awaitEvent(112).getInt("code"));
    }

    @Test
    public void loadAfterClearRestoresStoredScenes() throws Exception {
        initSdk();
        // A shop the SDK stored on an earlier visit; the cloud does not know its wifi.
        JSONObject shop = new JSONObject().put(Constants.KEY_POI_ID, "LOCAL1").put(Constants.KEY_SHOP_NAME, "Corner Shop");
        // The stored record pairs the shop object with an array of its BSSIDs, stamped with the
        // current time.
        DatabaseUtil.insertArrayRecord("LOCAL1",
                new JSONArray().put(shop).put(new JSONArray().put("aa:bb:cc:00:00:01")), System.currentTimeMillis());
        scan();
        BaseGeekSdk.startSceneRecognization();
        // With an empty scan, nothing is entered during the first 5 seconds.
        assertEquals(0, advanceFor(BaseGeekCallback.EVENT_SDK_RESIDENT_SHOP, 1, 5).size());
        // After clearing, even a scan that shows the stored BSSID produces no entry. Only
        // loadConfigData brings the stored scene back.
        BaseGeekSdk.clearConfigData();
        scan("aa:bb:cc:00:00:01");
        assertEquals(0, advanceFor(BaseGeekCallback.EVENT_SDK_RESIDENT_SHOP, 1, 70).size());

        BaseGeekSdk.loadConfigData();
        assertEquals("LOCAL1", poiOf(advanceUntil(BaseGeekCallback.EVENT_SDK_RESIDENT_SHOP)));
    }
}
