// The SDK's cloud stand-in for tests and the example: its shop data (shops.json) and the geometry it answers with.
package com.lorleza.geek.stubs;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shops of the stand-in, read from shops.json; positions and fences are WGS-84. */
public final class ShopData {

    /** Where shops.json sits when it is not on the class path (the stand-in is a test source root, not a resource root). */
    static final String SOURCE_PATH = "stubs/java/com/lorleza/geek/stubs/shops.json";

    public static final class Shop {
        public String id;
        public String name;
        public int category;
        public int parentCategory;
        public String address;
        public String phone;
        public String city;
        public String cityCode;
        public double lng;
        public double lat;
        public double[][] fence;
        public final List<String> ssids = new ArrayList<>();
        public final List<String> bssids = new ArrayList<>();
        public final List<String> beaconMacs = new ArrayList<>();
        public final List<String> beaconUuids = new ArrayList<>();
        public final List<String> cells = new ArrayList<>();
    }

    public final List<Shop> shops = new ArrayList<>();
    public final JSONObject filterRule;

    ShopData(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        filterRule = root.optJSONObject("filterRule");
        JSONArray array = root.getJSONArray("shops");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Shop s = new Shop();
            s.id = o.getString("id");
            s.name = o.optString("name");
            s.category = o.optInt("category");
            s.parentCategory = o.optInt("parentCategory");
            s.address = o.optString("address");
            s.phone = o.optString("phone");
            s.city = o.optString("city");
            s.cityCode = o.optString("cityCode");
            JSONObject p = o.getJSONObject("position");
            s.lng = p.getDouble("lng");
            s.lat = p.getDouble("lat");
            JSONArray f = o.optJSONArray("fence");
            s.fence = new double[f == null ? 0 : f.length()][];
            for (int j = 0; j < s.fence.length; j++) {
                s.fence[j] = new double[]{f.getJSONArray(j).getDouble(0), f.getJSONArray(j).getDouble(1)};
            }
            JSONArray wifi = o.optJSONArray("wifi");
            for (int j = 0; wifi != null && j < wifi.length(); j++) {
                s.ssids.add(wifi.getJSONObject(j).optString("ssid"));
                s.bssids.add(wifi.getJSONObject(j).optString("bssid").toLowerCase(Locale.ROOT));
            }
            JSONArray beacons = o.optJSONArray("beacons");
            for (int j = 0; beacons != null && j < beacons.length(); j++) {
                JSONObject b = beacons.getJSONObject(j);
                s.beaconMacs.add(b.optString("mac").toLowerCase(Locale.ROOT));
                s.beaconUuids.add((b.optString("uuid") + "," + b.optInt("major") + "," + b.optInt("minor")).toLowerCase(Locale.ROOT));
            }
            JSONArray cells = o.optJSONArray("cells");
            for (int j = 0; cells != null && j < cells.length(); j++) {
                s.cells.add(cells.getString(j));
            }
            shops.add(s);
        }
    }

    /** shops.json from the class path, else from the source tree below the working directory or its parents. */
    static ShopData load() throws Exception {
        try (InputStream in = ShopData.class.getResourceAsStream("shops.json")) {
            if (in != null) {
                return new ShopData(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null) {
            File f = new File(dir, SOURCE_PATH);
            if (f.isFile()) {
                return new ShopData(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("shops.json not found on the class path nor at " + SOURCE_PATH);
    }

    // ---- geometry ----

    static final double EARTH_RADIUS = 6371000.0;

    /** Great-circle distance in metres (haversine). */
    public static double haversine(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Ray casting; the polygon is a list of [lng, lat]. */
    public static boolean inPolygon(double lng, double lat, double[][] polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            double xi = polygon[i][0], yi = polygon[i][1], xj = polygon[j][0], yj = polygon[j][1];
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Metres from the point to the polygon's nearest edge (0 inside), on a local flat projection around the point. */
    public static double distanceToPolygon(double lng, double lat, double[][] polygon) {
        if (polygon.length == 0) {
            return Double.NaN;
        }
        if (inPolygon(lng, lat, polygon)) {
            return 0;
        }
        double mx = Math.toRadians(1) * EARTH_RADIUS * Math.cos(Math.toRadians(lat));
        double my = Math.toRadians(1) * EARTH_RADIUS;
        double best = Double.MAX_VALUE;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            double ax = (polygon[j][0] - lng) * mx, ay = (polygon[j][1] - lat) * my;
            double bx = (polygon[i][0] - lng) * mx, by = (polygon[i][1] - lat) * my;
            double dx = bx - ax, dy = by - ay;
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best;
    }

    // ---- coordinate systems: WGS-84, GCJ-02, BD-09; each (lng, lat) -> {lng, lat} ----

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private static boolean outOfChina(double lng, double lat) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    public static double[] wgs84ToGcj02(double lng, double lat) {
        if (outOfChina(lng, lat)) {
            return new double[]{lng, lat};
        }
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lng + dLng, lat + dLat};
    }

    /** Inverse of wgs84ToGcj02 by fixed-point iteration (well under a centimetre after a few steps). */
    public static double[] gcj02ToWgs84(double lng, double lat) {
        double[] w = {lng, lat};
        for (int i = 0; i < 6; i++) {
            double[] g = wgs84ToGcj02(w[0], w[1]);
            w[0] -= g[0] - lng;
            w[1] -= g[1] - lat;
        }
        return w;
    }

    public static double[] gcj02ToBd09(double lng, double lat) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }

    public static double[] bd09ToGcj02(double lng, double lat) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.cos(theta), z * Math.sin(theta)};
    }

    /** A point given in the named system ("wgs84", "gcj02", "bd09", any case; unknown means WGS-84) as WGS-84. */
    public static double[] toWgs84(String coordinate, double lng, double lat) {
        String c = coordinate == null ? "" : coordinate.toLowerCase(Locale.ROOT);
        if (c.contains("bd")) {
            double[] g = bd09ToGcj02(lng, lat);
            return gcj02ToWgs84(g[0], g[1]);
        }
        if (c.contains("gcj")) {
            return gcj02ToWgs84(lng, lat);
        }
        return new double[]{lng, lat};
    }

    /** A WGS-84 point in the named system. */
    public static double[] fromWgs84(String coordinate, double lng, double lat) {
        String c = coordinate == null ? "" : coordinate.toLowerCase(Locale.ROOT);
        if (c.contains("bd")) {
            double[] g = wgs84ToGcj02(lng, lat);
            return gcj02ToBd09(g[0], g[1]);
        }
        if (c.contains("gcj")) {
            return wgs84ToGcj02(lng, lat);
        }
        return new double[]{lng, lat};
    }
}
