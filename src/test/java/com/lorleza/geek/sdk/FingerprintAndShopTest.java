/*
 * Robolectric tests of the Wi-Fi and Bluetooth fingerprint query, the enter and leave shop logic,
 * and a GPS request that times out. Each test starts the SDK through SdkTestBase, drives the
 * shadowed system services, runs main-looper work, and then checks the callback event by type and
 * code.
 */
package com.lorleza.geek.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.lorleza.geek.sdk.tracker.LocationTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAndShopTest extends SdkTestBase {

    private static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Replaces the shadowed scan results with one access point, so each query sees only that
     * BSSID.
     */
    private static void scan(String ssid, String bssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = -50;
        r.frequency = 2412;
        shadowOf(wifiManager()).setScanResults(Collections.singletonList(r));
    }

    @Test
    public void fingerprintQueryReturnsTheScannedShop() throws Exception {
        initSdk();
        scan("LorlezaCoffee", "3c:46:d8:10:00:01");
        BaseGeekSdk.querySceneByFingerprint();
        // Runs main-looper tasks for up to one second so the query can finish before awaitEvent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        JSONObject result = awaitEvent(111);
        assertEquals(1, result.getInt("code"));
        assertEquals("SH310001", result.getJSONArray("data").getJSONObject(0).getString("poiId"));

        // An access point absent from the shop data gives code 11007 instead of a match.
        scan("Elsewhere", "12:34:56:78:9a:bc");
        BaseGeekSdk.querySceneByFingerprint();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(11007, awaitEvent(111).getInt("code"));

        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With the adapter on, the query also starts a BLE scan; the shadow keeps its callback,
        // which then reports one device as if it had been found.
        shadowOf(adapter).setEnabled(true);
        BaseGeekSdk.querySceneByFingerprint();
        shadowOf(adapter).getSingleLeScanCallback()
                .onLeScan(ShadowBluetoothDevice.newInstance("C8:FD:19:20:00:01"), -60, new byte[0]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("SH310002", awaitEvent(111).getJSONArray("data").getJSONObject(0).getString("poiId"));
    }

    @Test
    public void enterShopScansWifiAndLeaveShopRunsTasks() throws Exception {
        initSdk();
        // A one-element array lets the anonymous receiver count the scan broadcasts.
        final int[] scans = new int[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans[0]++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        scan("LorlezaCoffee", "3c:46:d8:10:00:01");
        BaseGeekSdk.updateEnterShopLogic(true);
        ShadowLooper.idleMainLooper();
        // Entering a shop triggers exactly one Wi-Fi scan.
        assertEquals(1, scans[0]);

        BaseGeekSdk.updateEnterShopLogic(false);
        boolean tasksRan = false;
        // Leaving is checked through the events list kept by SdkTestBase: one event of type 905
        // must appear in it.
        for (JSONObject e : events) {
            tasksRan |= e.getInt("type") == 905;
        }
        assertTrue(tasksRan);

        BaseGeekSdk.release();
        awaitEvent(116);
        // After release, the same call is refused with code 12001 on event 112.
        BaseGeekSdk.updateEnterShopLogic(false);
        assertEquals(12001, awaitEvent(112).getInt("code"));
    }

    @Test
    public void locationRequestWithoutFixTimesOut() throws Exception {
        initSdk();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled but no fix is ever fed, so LocationTracker registers for updates and only
        // its timeout ends the request.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BaseGeekSdk.queryScene(true);
        assertTrue(LocationTracker.getInstance().requesting);
        // A second query while the first is still requesting is refused with code 12010.
        BaseGeekSdk.queryScene(true);
        assertEquals(12010, awaitEvent(112).getInt("code"));

        // Three seconds of main-looper time pass the request timeout; the timeout runnable removes
        // the listener and clears requesting.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(LocationTracker.getInstance().requesting);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // Once requesting is cleared, a new query starts a fresh request.
        BaseGeekSdk.queryScene(true);
        assertTrue(LocationTracker.getInstance().requesting);
    }
}
