// The SDK's cloud stand-in for tests and the example: the cache service (a city's cache config and the data files it names).
package com.lorleza.geek.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cache config (POST to the cache URL, answered like the other token requests) names one fence file and one AP file
 * of the city; the SDK GETs each file and decrypts it with the item's key (CryptoUtils' CBC form). The SDK reads an item's
 * hidden fields (name, key, checksum...) under keys blank in its tree, so an item gives them as the one "" field (the key).
 * <ul>
 * <li>Fences ("boundaryData"): {@code [{"boundary":[[lng,lat],...],"areaName":shopId,"idList":[adcode]}]}, GCJ-02.</li>
 * <li>APs (the SDK reads the AP lists under a key hidden in its tree, blank there, so "" here):
 * {@code [{"ratio":1.0,"apList":[{"ssid":..,"bssid":..,"cellId":shopId}]}]}.</li>
 * </ul>
 * The city of the items ("city") is the SDK's key for the city name: the name's lower-case hash (LocationTracker).
 */
public final class CacheService {

    private static final Map<String, String> FILES = new ConcurrentHashMap<>();

    private CacheService() {
    }

    public static int cityKey(String cityName) {
        return cityName.trim().toLowerCase(Locale.ROOT).hashCode() & Integer.MAX_VALUE;
    }

    /** The cache config for the city nearest the posted position (the first city without one). */
    static JSONObject config(CloudStandIn cloud, JSONObject request) throws Exception {
        ShopData.Shop near = cloud.data().shops.get(0);
        double[] p = latLng(request);
        for (ShopData.Shop s : cloud.data().shops) {
            if (p != null && ShopData.haversine(p[1], p[0], s.lng, s.lat) < ShopData.haversine(p[1], p[0], near.lng, near.lat)) {
                near = s;
            }
        }
        int city = cityKey(near.city);
        JSONArray fences = new JSONArray();
        StringBuilder aps = new StringBuilder("[{\"ratio\":1.0,\"apList\":[");
        for (ShopData.Shop s : cloud.data().shops) {
            if (!s.city.equals(near.city)) {
                continue;
            }
            JSONArray boundary = new JSONArray();
            for (double[] v : s.fence) {
                double[] g = ShopData.wgs84ToGcj02(v[0], v[1]);
                boundary.put(new JSONArray().put(g[0]).put(g[1]));
            }
            fences.put(new JSONObject().put("boundary", boundary).put("areaName", s.id)
                    .put("idList", new JSONArray().put(Integer.parseInt(s.cityCode))));
            for (int i = 0; i < s.bssids.size(); i++) {
                aps.append(aps.charAt(aps.length() - 1) == '[' ? "" : ",")
                        .append(new JSONObject().put("ssid", s.ssids.get(i)).put("bssid", s.bssids.get(i)).put("cellId", s.id));
            }
        }
        aps.append("]}]");
        JSONObject cacheData = new JSONObject()
                .put("boundaryData", new JSONArray().put(item(cloud, "fence", city, fences.toString())))
                .put("", new JSONArray().put(item(cloud, "ap", city, aps.toString())));
        cloud.requests.add("cache config -> city " + city);
        return new JSONObject().put("resultCode", 0).put("cacheResult", new JSONObject()
                .put("serverTime", System.currentTimeMillis()).put("cityId", city).put("configData", "").put("cacheData", cacheData));
    }

    private static JSONObject item(CloudStandIn cloud, String kind, int city, String content) throws Exception {
        String name = kind + "_" + city + "_" + UUID.randomUUID().toString().substring(0, 8);
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String body = StandInCrypto.encryptCbc(content, key.getBytes(StandardCharsets.UTF_8));
        FILES.put(name, content + "\n" + body);
        return new JSONObject().put("", key).put("url", cloud.baseUrl() + "/cache/file/" + name)
                .put("city", city).put("province", 0).put("time", System.currentTimeMillis()).put("version", 1);
    }

    /** The file named in the path, or "" for an unknown one. */
    static String file(CloudStandIn cloud, String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        cloud.requests.add("GET " + path + " -> cacheFile");
        return FILES.getOrDefault(name, "\n").split("\n", 2)[1];
    }

    /** The decrypted content of the file at that URL. */
    public static String content(String url) {
        return FILES.get(url.substring(url.lastIndexOf('/') + 1)).split("\n", 2)[0];
    }

    private static double[] latLng(JSONObject request) {
        Object lat = CloudStandIn.find(request, "latitude");
        Object lng = CloudStandIn.find(request, "longitude");
        try {
            return lat == null || lng == null ? null : new double[]{Double.parseDouble(lat.toString()), Double.parseDouble(lng.toString())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
