/*
 * Checks that a shop encoded by PoiJsonCodec.buildShopsJson, parsed back with parseShop and
 * encoded again keeps the same network operator and near POI list.
 */
package com.lorleza.geek.sdk.payload;

import static org.junit.Assert.assertEquals;

import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.NearPoi;
import com.lorleza.geek.sdk.model.WifiNetwork;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadRulesTest {

    /** Covers a store round trip that appended the device id to the operator again and dropped the near POIs. */
    @Test
    public void shopSurvivesStoreRoundTrip() throws Exception {
        AccessPoint shop = new AccessPoint();
        shop.shopId = "s1";
        WifiNetwork network = new WifiNetwork();
        network.ssid = "cafe";
        network.operator = "op";
        shop.networks = Collections.singletonList(network);
        NearPoi near = new NearPoi();
        near.poiId = "p2";
        near.poiName = "bakery";
        near.wifiLevel = 3;
        shop.nearPois = Collections.singletonList(near);

        // Both encodings get the same two false flags, so any difference between first and second
        // can only come from parseShop.
        JSONObject first = PoiJsonCodec.buildShopsJson(Collections.singletonList(shop), false, false).getJSONObject(0);
        AccessPoint restored = PoiJsonCodec.parseShop(first);
        JSONObject second = PoiJsonCodec.buildShopsJson(Collections.singletonList(restored), false, false).getJSONObject(0);
        assertEquals(operator(first), operator(second));
        // optJSONArray gives null when the key is absent, and appending "" turns that into "null".
        // A dropped list then fails the equality instead of throwing.
        assertEquals(first.getJSONArray("nearPoiList").toString(), second.optJSONArray("nearPoiList") + "");
    }

    /**
     * Reads the first network's operator and throws a JSONException if the networks array or the
     * operator key is absent.
     */
    private static String operator(JSONObject shop) throws Exception {
        return shop.getJSONArray(Constants.KEY_NETWORKS).getJSONObject(0).getString(Constants.KEY_NETWORK_OPERATOR);
    }
}
