/*
 * Tests of location-side rules in the SDK: HandlerManager threads across destroy, the LocationInfo
 * cell source, stopping services, fence-version caching, negative coordinates, LTE parsing below
 * API 28, and LocationTracker fence geometry. Tests that change shared statics (Flags,
 * LocationInfo items, Build.VERSION.SDK_INT) restore them in finally blocks so later tests start
 * from the defaults. drainHandler0 waits until handler 0 has run what was posted before it, and
 * ruleText unwraps the doubly encoded filter-rule text.
 */
package com.lorleza.geek.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.lorleza.geek.sdk.BaseGeekCallback;
import com.lorleza.geek.sdk.BaseGeekSdk;
import com.lorleza.geek.sdk.SdkTestBase;
import com.lorleza.geek.sdk.data.flags.Flags;
import com.lorleza.geek.sdk.data.location.LocationInfo;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.CellEntry;
import com.lorleza.geek.sdk.model.CellSnapshot;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.thread.BackupFiles;
import com.lorleza.geek.sdk.thread.CoordUtil;
import com.lorleza.geek.sdk.thread.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest extends SdkTestBase {

    private static void drainHandler0() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A looper runs posted messages in order, so once this runnable runs, earlier work on
        // handler 0 has run too.
        HandlerManager.getInstance().getHandler(0).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static String ruleText(JSONObject event) throws Exception {
        return new JSONObject(event.getString("data")).getJSONObject("data").getString("text");
    }

    /** A manager taken before a release and used after it starts a thread the next release still quits. */
    @Test
    public void handlerTakenAcrossReleaseIsQuitLater() throws Exception {
        HandlerManager manager = HandlerManager.getInstance();
        HandlerManager.destroy();
        // Asking the already-destroyed manager for handler 6 starts a new looper thread.
        Thread thread = manager.getHandler(6).getLooper().getThread();
        HandlerManager.destroy();
        // The second destroy must quit that thread, and the join waits up to two seconds for it to
        // end.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    /** Covers: with the cell source switched to LocationInfo, its items never became cells. */
    @Test
    public void locationInfoItemsBecomeCells() throws Exception {
        initSdk();
        // Flags.enabled makes CellManager read cells from LocationInfo items.
        Flags.enabled = true;
        LocationInfo.InstanceHolder.getInstance().items = new JSONArray()
                .put(new JSONObject().put("type", "LTE").put("code", "460-0-4096-12345").put("level", -80));
        try {
            List<CellEntry> cells = CellManager.getInstance().getCurrentCells(false, false);
            assertEquals(1, cells.size());
            assertEquals("460-0-4096-12345", cells.get(0).cellCode);
            // The item's level becomes the cell's dbm.
            assertEquals(-80, cells.get(0).dbm);
        } finally {
            Flags.enabled = false;
            LocationInfo.InstanceHolder.getInstance().items = null;
        }
    }

    /** Covers: stopping the services through ApiUrls started them again instead. */
    @Test
    public void stopServiceStopsWhatStartStarted() throws Exception {
        initSdk();
        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        BaseGeekSdk.startSceneRecognization();
        drainHandler0();
        // A receiver for screen-on is registered after start, and none remains once stopService
        // has run on handler 0.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(screenOn).isEmpty());
        ApiUrls.stopService();
        drainHandler0();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(screenOn).isEmpty());
    }

    /** Covers: a newer published fence version still answered from the stale cached fences. */
    @Test
    public void newerFenceVersionIsFetched() throws Exception {
        initSdk();
        BaseGeekSdk.queryFilterRule();
        JSONObject fetched = awaitEvent(107);
        assertEquals("1.0.3", ruleText(fetched));
        String cacheKey = "sd374043513649175243361736504746455036";
        String response = fetched.getString("data");
        // The download writes its own cache after the event; the stale one goes in after it.
        for (int i = 0; i < 200 && !response.equals(BackupFiles.read(cacheKey)); i++) {
            Thread.sleep(20);
        }
        BackupFiles.write(cacheKey, response.replace("1.0.3", "1.0.2"));
        String newVersionKey = "sd37404351364917524336332513221364950404645";

        // With the published version equal to the last fetched one, the stale cache is served.
        // With a newer version, the rule is downloaded again and the server's 1.0.3 comes back.
        Prefs.putString(RuntimeEnvironment.getApplication(), newVersionKey, "1.0.3");
        BaseGeekSdk.queryFilterRule();
        assertEquals("1.0.2", ruleText(awaitEvent(107)));

        Prefs.putString(RuntimeEnvironment.getApplication(), newVersionKey, "1.0.4");
        BaseGeekSdk.queryFilterRule();
        assertEquals("1.0.3", ruleText(awaitEvent(107)));
    }

    /** Covers: western and southern coordinates were rejected as bad input (113, 112) or dropped from the 109 payload. */
    @Test
    public void negativeCoordinatesAreQueried() throws Exception {
        initSdk();
        BaseGeekSdk.queryNearbyPoi(-74.006, -33.45, "wgs84", 100, null, "west");
        // NOT_FOUND rather than FAILED shows that the western, southern point was accepted and
        // queried.
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_NOT_FOUND, awaitEvent(113).getInt("code"));
        BaseGeekSdk.queryScene(-74.006, -33.45, "WGS84", null);
        assertEquals(BaseGeekCallback.QUERY_SCENE_RESULT_OUTSIDE_FENCE, awaitEvent(112).getInt("code"));
        JSONObject point = new JSONObject().put("lng", -74.006).put("lat", -33.45);
        BaseGeekSdk.queryNearbyPoiUrl(point);
        awaitEvent(109);
        // The caller's point object must keep its negative latitude exactly.
        assertEquals(-33.45, point.getDouble("lat"), 0);
    }

    /** Covers: an LTE cell scanned below API 28 was kept without id, codes, signal or flags. */
    @Test
    public void lteCellBelowApi28KeepsItsFields() {
        android.telephony.CellInfoLte lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setTac(4096).setCi(12345).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRssnr(10).build())
                .build();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 27 through reflection so CellSnapshot takes its pre-28 path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            CellSnapshot.LteCell cell = (CellSnapshot.LteCell) new CellSnapshot(Collections.singletonList(lte)).cells.get(0);
            // The MNC "01" appears as 1, so the id is MCC, MNC, TAC and CI joined with dashes.
            assertEquals("460-1-4096-12345", cell.cellId);
            assertEquals(4096, cell.tac);
            assertEquals(-90, cell.rsrp);
            assertTrue(cell.registered);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Covers: with a last located point held, a fix inside a fence judged the fence left. */
    @Test
    public void fixInsideFenceKeepsItWithLastPointHeld() throws Exception {
        initSdk();
        double[] gcj = CoordUtil.wgs84ToGcj02(121.475, 31.231);
        double d = 0.0005;
        AccessPoint shop = new AccessPoint();
        shop.shopId = "SH1";
        // A square of ±0.0005 degrees around the GCJ-02 point. LatLng takes latitude first, so
        // gcj[1] is the latitude.
        shop.boundaries = Collections.singletonList(Arrays.asList(new LatLng(gcj[1] - d, gcj[0] - d),
                new LatLng(gcj[1] - d, gcj[0] + d), new LatLng(gcj[1] + d, gcj[0] + d), new LatLng(gcj[1] + d, gcj[0] - d)));
        LocationTracker tracker = LocationTracker.getInstance();
        tracker.addFence(shop);
        // Holding the fence's centre as the last located point is the case under test.
        SceneManager.getInstance().lastLocationPoint = new LatLng(gcj[1], gcj[0]);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.475);
        fix.setLatitude(31.231);
        // A WGS-84 fix at the same place is processed, and the fence must still be held.
        tracker.processLocation(fix);
        assertFalse(tracker.isFenceFree("SH1"));
    }

    /** Covers: a fence edge whose two ends are the same point made the distance NaN. */
    @Test
    public void repeatedFenceVertexKeepsTheDistance() {
        LatLng a = new LatLng(31.230, 121.470);
        LatLng b = new LatLng(31.230, 121.480);
        LatLng c = new LatLng(31.240, 121.480);
        float plain = LocationTracker.minDistanceToFence(31.220, 121.470, Arrays.asList(a, b, c), null);
        // The repeated vertex adds a zero-length edge a–a, and the distance must stay within 0.01
        // of the plain triangle's.
        assertEquals(plain, LocationTracker.minDistanceToFence(31.220, 121.470, Arrays.asList(a, a, b, c), null), 0.01);
    }
}
