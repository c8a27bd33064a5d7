/*
 * Exercises the SDK's network-backed calls end to end against the CloudStandIn server that
 * SdkTestBase starts for each test. The calls covered are the filter rule and its version, the
 * encoded nearby-POI URL, nearby-POI lookups by point, by point list and by wifi scan, relaying
 * through a GeekCloudClient, log upload and uuid clearing, plus the error codes these calls
 * return. Each test inits the SDK (through initSdk or its own relay), issues a call and blocks in
 * awaitEvent for the callback type it expects. Point queries made too close together are refused,
 * so pause separates them.
 */
package com.lorleza.geek.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest extends SdkTestBase {

    /** ~50 m north of the stand-in shop SH310001, outside its fence; the next shop is ~120 m away. */
    private static final double LNG = 121.475;
    /**
     * A radius of 100 m reaches the shop about 50 m away but not the next one about 120 m away, so
     * exactly one result comes back. A radius of 10 m reaches neither shop.
     */
    private static final double LAT = 31.23145;

    /** Waits out Config.uploadLocationInterval between nearby-POI calls. */
    private static void pause() throws InterruptedException {
        // Sleeps a little over one second. errorPaths shows that a second point query sent without
        // this gap is answered with QUERY_NEARBY_POI_REQUEST_TOO_OFTEN.
        Thread.sleep(1100);
    }

    @Test
    public void filterRuleAndVersion() throws Exception {
        initSdk();
        BaseGeekSdk.queryFilterRule();
        // The event's data field is itself a JSON string wrapping the server body, so it is parsed
        // a second time to reach data.text.
        JSONObject rule = awaitEvent(107);
        assertEquals(1, rule.getInt("code"));
        assertEquals("1.0.3", new JSONObject(rule.getString("data")).getJSONObject("data").getString("text"));
        BaseGeekSdk.queryFilterRuleVersion();
        // The version answer comes on its own event type and has the same double-wrapped shape,
        // but the value sits under "value".
        JSONObject version = awaitEvent(108);
        assertEquals(1, version.getInt("code"));
        assertEquals("1.0.3", new JSONObject(version.getString("data")).getJSONObject("data").getString("value"));
    }

    @Test
    public void nearbyPoiUrlCarriesEncodedContent() throws Exception {
        initSdk();
        BaseGeekSdk.queryNearbyPoiUrl(new JSONObject().put("lng", LNG).put("lat", LAT));
        JSONObject e = awaitEvent(109);
        assertEquals(1, e.getInt("code"));
        String content = e.getJSONObject("data").getString("content");
        // The content must be non-trivial and must not contain the latitude's plain decimal text,
        // so the coordinates are not sent readable.
        assertTrue(content.length() > 20);
        assertFalse(content.contains(String.valueOf(LAT)));
    }

    @Test
    public void nearbyPoiByPointByListAndByScan() throws Exception {
        // Robolectric's WifiManager shadow gets one scan result carrying the shop's BSSID before
        // init, so the later no-argument queryNearbyPoi has a scan to match.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(ShadowScanResult.newInstance("LorlezaCoffee", "3c:46:d8:10:00:01", "", -50, 2412)));
        initSdk();
        BaseGeekSdk.queryNearbyPoi(LNG, LAT, "wgs84", 100, null, "k1");
        JSONObject near = awaitEvent(113);
        assertEquals(1, near.getInt("code"));
        // The caller's key comes back in the answer, which lets a caller pair answers with
        // requests.
        assertEquals("k1", near.getString("key"));
        JSONArray shops = near.getJSONArray("data");
        assertEquals(1, shops.length());
        assertEquals("SH310001", shops.getJSONObject(0).getString("poiId"));
        pause();
        // Same point, but the 10 m radius leaves the shop 50 m away out.
        BaseGeekSdk.queryNearbyPoi(LNG, LAT, "wgs84", 10, null, "k2");
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_NOT_FOUND, awaitEvent(113).getInt("code"));

        pause();
        // The list form takes a JSONArray of [lng, lat] pairs and answers on its own event type,
        // with one data entry per point and each entry holding its own result array.
        BaseGeekSdk.queryNearbyPoi(new JSONArray().put(new JSONArray().put(LNG).put(LAT)), "wgs84", 100, null, "p1");
        JSONObject list = awaitEvent(119);
        assertEquals(1, list.getInt("code"));
        assertEquals("SH310001", list.getJSONArray("data").getJSONObject(0).getJSONArray("result").getJSONObject(0).getString("poiId"));

        // The scan-based query is answered with code 1 even though no pause comes before it.
        BaseGeekSdk.queryNearbyPoi();
        JSONObject around = awaitEvent(113);
        assertEquals(1, around.getInt("code"));
        assertEquals("SH310001", around.getJSONArray("data").getJSONObject(0).getString("poiId"));
    }

    /** The register service stays direct: the relay body is sealed with the key that negotiation is to set up. */
    @Test
    public void relayCarriesSwitchedOnServices() throws Exception {
        // A thread-safe list is used because the relay lambda is called from wherever the SDK
        // sends requests, while the test thread reads the list.
        List<Integer> relayed = new CopyOnWriteArrayList<>();
        // Records each service type and hands the body to cloud.relay, passing the answer straight
        // to the listener.
        GeekCloudClient relay = (body, type, listener) -> {
            relayed.add(type);
            listener.onResponse(cloud.relay(body, type));
        };
        // Relaying is switched off only for registerUrl; the other services go through the relay
        // client.
        JSONObject config = initConfig().put(BaseGeekSdk.INIT_PARAM_INTERFACE_TRANSIT_RESULT, new JSONObject().put("registerUrl", false));
        BaseGeekSdk.init(config, callback, relay);
        assertEquals(BaseGeekCallback.INIT_RESULT_SUCCESS, awaitEvent(101).getInt("code"));
        BaseGeekSdk.queryNearbyPoi(LNG, LAT, "wgs84", 100, null, "r1");
        JSONObject near = awaitEvent(113);
        assertEquals(1, near.getInt("code"));
        assertEquals("SH310001", near.getJSONArray("data").getJSONObject(0).getString("poiId"));
        assertTrue(relayed.contains(3));
    }

    @Test
    public void uploadLogZipsParsedRecordedLines() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // The parser is called for every logged line, and its return value, prefixed with "P|", is
        // what gets recorded.
        BaseGeekSdk.setLogParser(line -> {
            seen.add(line);
            return "P|" + line;
        });
        // External storage is marked mounted before init, since the recorded lines end up in log
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        initSdk();
        BaseGeekSdk.setLogInfo("first line");
        // The second line is still seen by the parser while recording is off, but it is not
        // written. So the upload holds "P|first line" and no "second line".
        BaseGeekSdk.setRecordLogSwitch(false);
        BaseGeekSdk.setLogInfo("second line");
        BaseGeekSdk.setRecordLogSwitch(true);
        assertTrue(seen.containsAll(Arrays.asList("first line", "second line")));
        // Gives the log write time to finish before uploadLog zips the files.
        Thread.sleep(300);
        BaseGeekSdk.uploadLog();
        assertEquals(BaseGeekCallback.UPLOAD_LOG_RESULT_SUCCESS, awaitEvent(110).getInt("code"));
        String text = uploadedText(cloud.uploadedLogs.get(0).content);
        assertTrue(text.contains("P|first line"));
        assertFalse(text.contains("second line"));
    }

    /** The log files in the uploaded zip, each undone as DeviceInfo.writeLog stores it (url-encoded Base64 of zlib). */
    private static String uploadedText(byte[] zip) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each zip entry is read as UTF-8 text, URL-decoded, Base64-decoded and then inflated. The
        // texts of all entries are joined in zip order.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null) {
                // The MIME decoder skips line separators, so wrapped Base64 still decodes.
                byte[] raw = Base64.getMimeDecoder().decode(URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
                // Empty entries are skipped rather than passed to the inflater.
                if (raw.length > 0) {
                    out.append(new String(new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return out.toString();
    }

    @Test
    public void clearUuidReachesServer() throws Exception {
        initSdk();
        BaseGeekSdk.clearUuid("uuid-9");
        assertEquals(1, awaitEvent(118).getInt("code"));
        // The server must record exactly this one uuid.
        assertEquals(Collections.singletonList("uuid-9"), cloud.clearedUuids);
    }

    @Test
    public void errorPaths() throws Exception {
        initSdk();
        // Releasing first, and waiting for the release event, makes the rule queries below answer
        // with their REQUIRE_INIT codes.
        BaseGeekSdk.release();
        awaitEvent(116);
        BaseGeekSdk.queryFilterRule();
        assertEquals(BaseGeekCallback.QUERY_FILTER_RULE_RESULT_REQUIRE_INIT, awaitEvent(107).getInt("code"));
        BaseGeekSdk.queryFilterRuleVersion();
        assertEquals(BaseGeekCallback.QUERY_FILTER_RULE_VERSION_RESULT_REQUIRE_INIT, awaitEvent(108).getInt("code"));

        initSdk();
        // A longitude of 0 fails here, while LocationRulesTest shows that negative longitudes are
        // accepted.
        BaseGeekSdk.queryNearbyPoi(0, LAT, "wgs84", 100, null, "bad");
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_FAILED, awaitEvent(113).getInt("code"));
        // A valid call straight after the rejected one is refused as too frequent, so the rejected
        // call still counted toward the interval.
        BaseGeekSdk.queryNearbyPoi(LNG, LAT, "wgs84", 100, null, "soon");
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_REQUEST_TOO_OFTEN, awaitEvent(113).getInt("code"));
        pause();
        // An empty point list fails on the list form's event type.
        BaseGeekSdk.queryNearbyPoi(new JSONArray(), "wgs84", 100, null, "empty");
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_FAILED, awaitEvent(119).getInt("code"));
        pause();
        BaseGeekSdk.queryNearbyPoi(LNG, LAT, "wgs84", -1, null, "server");
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_FAILED, awaitEvent(113).getInt("code"));

        // Two scan queries back to back: the second is answered with REQUESTING while the first is
        // still running.
        BaseGeekSdk.queryNearbyPoi();
        BaseGeekSdk.queryNearbyPoi();
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_REQUESTING, awaitEvent(113).getInt("code"));
        // Consumes the first query's own answer so it cannot be mistaken for a later event.
        awaitEvent(113);

        // With the server stopped, the next point query ends in NETWORK_EXCEPTION instead of
        // FAILED.
        cloud.stop();
        pause();
        BaseGeekSdk.queryNearbyPoi(LNG, LAT, "wgs84", 100, null, "offline");
        assertEquals(BaseGeekCallback.QUERY_NEARBY_POI_NETWORK_EXCEPTION, awaitEvent(113).getInt("code"));
    }
}
