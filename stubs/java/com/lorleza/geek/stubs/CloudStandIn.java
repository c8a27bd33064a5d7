// The SDK's cloud stand-in for tests and the example: an in-process HTTP server on 127.0.0.1 that answers the SDK's requests.
package com.lorleza.geek.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK maker's cloud. {@link #start()} binds 127.0.0.1 on a free port and returns the base URL;
 * {@link #urls()} names the URL of each service; {@link #stop()} closes it.
 *
 * <p>Protocol, as the SDK's payload classes speak it:
 * <ul>
 * <li>Key negotiation (any path containing {@code /negotiate/}): the body is RSA with {@link StandInCrypto#RSA_PUBLIC_KEY}
 * (Base64, maybe URL-encoded); the plain text is {@code part_part_KEY...}, its third {@code _} part is the AES key
 * (16/24/32 bytes). Reply: {@code {"code":0,"message":"ok","data":"<key-encrypted JSON object>"}}, CBC (EncryptedRequest's
 * default) or GCM (when the SDK's relay flags are open; see {@link #negotiateGcm}).</li>
 * <li>Token requests (TokenRequest): the body is the JSON text encrypted with the negotiated key, XOR+Base64 or
 * deflate+AES-GCM; the reply is the whole reply JSON encrypted the same way (it never contains the text "code", so
 * TokenRequest decrypts it whole).</li>
 * <li>Plain requests (PlainRequest: filter rule and its version) and the multipart log upload are plain JSON.</li>
 * </ul>
 */
public final class CloudStandIn {

    /** Paths of the services; each answers on any path that starts with it (the SDK may append e.g. "/4.3.1/200"). */
    public static final String PATH_NEGOTIATE = "/register/negotiate/";
    public static final String PATH_NEARBY = "/scene/nearby";
    public static final String PATH_NEARBY_ARRAY = "/scene/array";
    public static final String PATH_FINGERPRINT = "/scene/fingerprint";
    public static final String PATH_AROUND = "/scene/around";
    public static final String PATH_CLEAR_UUID = "/register/clear";
    public static final String PATH_LOG_UPLOAD = "/log/upload";
    public static final String PATH_FILTER_RULE = "/filter/rule";
    public static final String PATH_FILTER_VERSION = "/filter/version";
    public static final String PATH_EVENT = "/event/";

    private static final Pattern LNG_LAT = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*$");
    private static final Pattern MAC = Pattern.compile("^([0-9a-f]{2}[:-]){5}[0-9a-f]{2}$");

    private final ShopData data;
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    /** Negotiated keys, newest first. */
    private final List<byte[]> keys = new CopyOnWriteArrayList<>();

    /** Cipher of the negotiation reply: null asks the SDK's Constants.encryptFlagA/B/C (any "open" means GCM, else CBC). */
    public volatile Boolean negotiateGcm;

    /** What the stand-in was asked, one line a request: "METHOD path -> service". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The uuids cleared through the clear-uuid service. */
    public final List<String> clearedUuids = new CopyOnWriteArrayList<>();
    /** The log archives received. */
    public final List<UploadedLog> uploadedLogs = new CopyOnWriteArrayList<>();

    public static final class UploadedLog {
        public final String fileName;
        public final byte[] content;
        public final List<String> entries;

        UploadedLog(String fileName, byte[] content, List<String> entries) {
            this.fileName = fileName;
            this.content = content;
            this.entries = entries;
        }
    }

    /** Reads shops.json from the class path or the source tree. */
    public CloudStandIn() throws Exception {
        this.data = ShopData.load();
    }

    /** Uses the given shops.json text. */
    public CloudStandIn(String shopsJson) throws Exception {
        this.data = new ShopData(shopsJson);
    }

    public ShopData data() {
        return data;
    }

    /** Starts the server and returns its base URL, e.g. "http://127.0.0.1:40123". */
    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        // UploadManager rewrites "8888" to "9999" in a manual upload's URL, so no port may contain it.
        HttpServer s;
        do {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            if (String.valueOf(s.getAddress().getPort()).contains("8888")) {
                s.stop(0);
                s = null;
            }
        } while (s == null);
        server = s;
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The full URL of each service (start() first). */
    public Map<String, String> urls() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("base", baseUrl);
        m.put("negotiate", baseUrl + PATH_NEGOTIATE);
        m.put("nearbyPoi", baseUrl + PATH_NEARBY);
        m.put("nearbyPoiArray", baseUrl + PATH_NEARBY_ARRAY);
        m.put("fingerprint", baseUrl + PATH_FINGERPRINT);
        m.put("around", baseUrl + PATH_AROUND);
        m.put("clearUuid", baseUrl + PATH_CLEAR_UUID);
        m.put("logUpload", baseUrl + PATH_LOG_UPLOAD);
        m.put("filterRule", baseUrl + PATH_FILTER_RULE);
        m.put("filterRuleVersion", baseUrl + PATH_FILTER_VERSION);
        m.put("event", baseUrl + PATH_EVENT);
        return m;
    }

    /**
     * Suggested values for the SDK's init config (BaseGeekSdk.INIT_PARAM_*_URL names): each a base the SDK appends its
     * own paths to; the stand-in answers by keyword in the path, or by the body when the path names nothing it knows.
     */
    public Map<String, String> initUrls() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("sceneUrl", baseUrl + "/scene");
        m.put("registerUrl", baseUrl + "/register");
        m.put("logUrl", baseUrl + PATH_LOG_UPLOAD);
        m.put("eventUrl", baseUrl + "/event");
        m.put("cacheUrl", baseUrl + "/cache");
        m.put("multiGeoUrl", baseUrl + "/geo/multi-name");
        return m;
    }

    /** The newest negotiated key, or null. */
    public byte[] currentKey() {
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * For an app's GeekCloudClient relay: takes what BaseRequest hands the relay (the body, GCM-encrypted) and its
     * type (1 register, 2 cache, 3 scene, 4 event, 5 log, 6 geo, 7 multi-geo) and returns the reply text the SDK's
     * ResponseListener expects.
     */
    public String relay(String encryptedBody, int type) {
        String[] hints = {"", "/register/", "/cache/", "/scene/", "/event/", "/log/", "/geo/", "/geo/multi-name/"};
        String path = type >= 0 && type < hints.length ? hints[type] : "";
        return tokenReply("RELAY " + type, path, encryptedBody);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            byte[] body = readAll(ex.getRequestBody());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String reply;
            if (lower.contains("/negotiate/")) {
                requests.add(ex.getRequestMethod() + " " + path + " -> negotiate");
                reply = negotiate(new String(body, StandardCharsets.UTF_8));
            } else if (contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                requests.add(ex.getRequestMethod() + " " + path + " -> logUpload");
                reply = logUpload(contentType, body);
            } else if (lower.contains("filter") && lower.contains("version")) {
                requests.add(ex.getRequestMethod() + " " + path + " -> filterRuleVersion");
                reply = filterRuleVersion();
            } else if (lower.contains("filter") || lower.contains("rule")) {
                requests.add(ex.getRequestMethod() + " " + path + " -> filterRule");
                reply = filterRule();
            } else if (lower.startsWith("/cache/file/")) {
                reply = CacheService.file(this, path);
            } else {
                reply = tokenReply(ex.getRequestMethod() + " " + path, lower, new String(body, StandardCharsets.UTF_8));
            }
            send(ex, 200, reply);
        } catch (Throwable t) {
            send(ex, 500, "{\"errorCode\":500,\"errorMessage\":" + JSONObject.quote(String.valueOf(t)) + "}");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- key negotiation ----

    private String negotiate(String body) throws Exception {
        String plain = StandInCrypto.rsaDecrypt(body);
        String[] parts = plain.split("_");
        if (parts.length < 3) {
            return new JSONObject().put("code", 30002).put("message", "negotiation body has no key part").toString();
        }
        byte[] key = parts[2].getBytes(StandardCharsets.UTF_8);
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            return new JSONObject().put("code", 30003).put("message", "key length " + key.length + " is no AES key length").toString();
        }
        keys.removeIf(k -> java.util.Arrays.equals(k, key));
        keys.add(0, key);
        JSONObject result = new JSONObject();
        result.put("status", "ok");
        result.put("keyBits", key.length * 8);
        result.put("serverTime", System.currentTimeMillis());
        StandInCrypto.Mode mode = negotiationUsesGcm() ? StandInCrypto.Mode.GCM : StandInCrypto.Mode.CBC;
        return new JSONObject().put("code", 0).put("message", "ok")
                .put("data", StandInCrypto.encrypt(mode, result.toString(), key)).toString();
    }

    private boolean negotiationUsesGcm() {
        Boolean fixed = negotiateGcm;
        if (fixed != null) {
            return fixed;
        }
        ClassLoader[] loaders = {CloudStandIn.class.getClassLoader(), Thread.currentThread().getContextClassLoader()};
        for (ClassLoader loader : loaders) {
            try {
                Class<?> c = Class.forName("com.lorleza.geek.sdk.config.Constants", false, loader);
                for (String name : new String[]{"encryptFlagA", "encryptFlagB", "encryptFlagC"}) {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    if ("open".equals(f.get(null))) {
                        return true;
                    }
                }
                return false;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    // ---- token requests: decrypt, answer, encrypt back ----

    private String tokenReply(String label, String lowerPath, String body) {
        StandInCrypto.Mode mode = null;
        byte[] key = null;
        String plain = null;
        String trimmed = body.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            plain = trimmed;
        } else if (!trimmed.isEmpty()) {
            outer:
            for (StandInCrypto.Mode m : new StandInCrypto.Mode[]{StandInCrypto.Mode.GCM, StandInCrypto.Mode.CBC, StandInCrypto.Mode.XOR}) {
                for (byte[] k : keys) {
                    try {
                        String p = StandInCrypto.decrypt(m, trimmed, k).trim();
                        if (parseJson(p) != null) {
                            mode = m;
                            key = k;
                            plain = p;
                            break outer;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        JSONObject reply;
        Object json = plain == null ? null : parseJson(plain);
        if (json == null) {
            requests.add(label + " -> undecryptable");
            // Plain, so the SDK sees a non-zero error whatever it expects.
            return "{\"code\":40101,\"errorCode\":40101,\"errorMessage\":\"body is not JSON under any negotiated key\"}";
        }
        try {
            reply = answer(label, lowerPath, json);
        } catch (Throwable t) {
            reply = new JSONObject();
            try {
                reply.put("errorCode", 500).put("errorMessage", String.valueOf(t));
            } catch (Exception ignored) {
            }
        }
        if (mode == null) {
            return reply.toString();
        }
        return encryptReply(mode, reply.toString(), key);
    }

    /** The SDK decrypts a reply whole only when it has no "code" in it; IVs or padding change until none shows. */
    private static String encryptReply(StandInCrypto.Mode mode, String text, byte[] key) {
        String t = text;
        for (int i = 0; i < 64; i++) {
            try {
                String enc = StandInCrypto.encrypt(mode, t, key);
                if (!enc.contains("code")) {
                    return enc;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (mode == StandInCrypto.Mode.XOR) {
                // A leading space shifts the text against the key; JSON parsers skip it.
                t = " " + t;
            }
        }
        throw new IllegalStateException("could not encrypt without the text \"code\"");
    }

    private static Object parseJson(String text) {
        try {
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Chooses the service by the path, else by what the body holds. */
    private JSONObject answer(String label, String path, Object json) throws Exception {
        JSONObject body = json instanceof JSONObject ? (JSONObject) json : new JSONObject().put("list", json);
        if (path.startsWith("/cache")) return CacheService.config(this, body);
        String service;
        if (path.contains("array") || path.contains("coordinates")) {
            service = "nearbyPoiArray";
        } else if (path.contains("fingerprint")) {
            service = "fingerprint";
        } else if (path.contains("clear")) {
            service = "clearUuid";
        } else if (path.contains("around")) {
            service = "around";
        } else if (path.contains("nearby")) {
            service = "nearbyPoi";
        } else if (path.contains("/event/")) {
            service = "event";
        } else {
            service = byShape(body);
        }
        requests.add(label + " -> " + service);
        switch (service) {
            case "nearbyPoiArray":
                return nearbyPoiArray(body);
            case "fingerprint":
                return fingerprint(body);
            case "clearUuid":
                return clearUuid(body);
            case "around":
                return around(body);
            case "nearbyPoi":
                return nearbyPoi(body);
            default:
                return new JSONObject().put("errorCode", 0).put("errorMessage", "ok").put("received", true);
        }
    }

    private static String byShape(JSONObject body) {
        if (findLngLatList(body) != null) {
            return "nearbyPoiArray";
        }
        if (find(body, "distance") != null && findLngLat(body) != null) {
            return "nearbyPoi";
        }
        Object extra = find(body, "extra");
        if (extra instanceof JSONObject && ((JSONObject) extra).has("value")) {
            return "clearUuid";
        }
        if (find(body, "wifis") != null || find(body, "cells") instanceof JSONArray) {
            return "around";
        }
        return "fingerprint";
    }

    // ---- services ----

    /** 113: shops within "distance" metres of the point "lng,lat" (in "coordinate"), nearest first. */
    private JSONObject nearbyPoi(JSONObject body) throws Exception {
        double[] p = findLngLat(body);
        if (p == null) {
            return error(11, "no location \"lng,lat\" in the request");
        }
        String coordinate = stringOf(find(body, "coordinate"));
        double distance = numberOf(find(body, "distance"), 0);
        if (distance <= 0) {
            return error(12, "distance must be positive");
        }
        Set<String> categories = categoriesOf(find(body, "categoryList"));
        return ok().put("data", shopsNear(p, coordinate, distance, categories));
    }

    /** 119: for each "lng,lat" of the list, the shops within "distance" metres. */
    private JSONObject nearbyPoiArray(JSONObject body) throws Exception {
        JSONArray list = findLngLatList(body);
        if (list == null) {
            return error(11, "no coordinate list in the request");
        }
        String coordinate = stringOf(find(body, "coordinate"));
        double distance = numberOf(find(body, "distance"), 0);
        if (distance <= 0) {
            return error(12, "distance must be positive");
        }
        Set<String> categories = categoriesOf(find(body, "categoryList"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            double[] p = parseLngLat(list.getString(i));
            out.put(new JSONObject().put("coordinate", list.getString(i))
                    .put("result", shopsNear(p, coordinate, distance, categories)));
        }
        return ok().put("data", out);
    }

    private JSONArray shopsNear(double[] point, String coordinate, double distance, Set<String> categories) throws Exception {
        double[] w = ShopData.toWgs84(coordinate, point[0], point[1]);
        List<JSONObject> hits = new ArrayList<>();
        for (ShopData.Shop s : data.shops) {
            if (!categories.isEmpty() && !categories.contains(String.valueOf(s.category))
                    && !categories.contains(String.valueOf(s.parentCategory))) {
                continue;
            }
            double d = ShopData.haversine(w[0], w[1], s.lng, s.lat);
            boolean inFence = s.fence.length > 2 && ShopData.inPolygon(w[0], w[1], s.fence);
            if (d > distance && !inFence) {
                continue;
            }
            JSONObject o = shopJson(s, coordinate);
            o.put("distance", Math.round(d));
            o.put("inFence", inFence);
            if (!inFence && s.fence.length > 2) {
                o.put("fenceDistance", Math.round(ShopData.distanceToPolygon(w[0], w[1], s.fence)));
            }
            hits.add(o);
        }
        hits.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        JSONArray out = new JSONArray();
        for (JSONObject o : hits) {
            out.put(o);
        }
        return out;
    }

    /** 111: shops one of whose wifi bssids or beacons appears in the posted scan, best match first. */
    private JSONObject fingerprint(JSONObject body) throws Exception {
        Set<String> seen = new HashSet<>();
        collectStrings(body, seen);
        List<JSONObject> hits = new ArrayList<>();
        for (ShopData.Shop s : data.shops) {
            int wifi = 0;
            int beacon = 0;
            for (String b : s.bssids) {
                if (seen.contains(b)) {
                    wifi++;
                }
            }
            for (int i = 0; i < s.beaconMacs.size(); i++) {
                if (seen.contains(s.beaconMacs.get(i)) || containsBeacon(seen, s.beaconUuids.get(i))) {
                    beacon++;
                }
            }
            if (wifi + beacon == 0) {
                continue;
            }
            JSONObject o = shopJson(s, "wgs84");
            o.put("shopId", s.id);
            o.put("title", s.name);
            o.put("count", wifi + beacon);
            o.put("score", 100 * (wifi + beacon) / Math.max(1, s.bssids.size() + s.beaconMacs.size()));
            o.put("source", wifi > 0 && beacon > 0 ? "wifi,beacon" : wifi > 0 ? "wifi" : "beacon");
            hits.add(o);
        }
        hits.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        JSONArray shops = new JSONArray();
        for (JSONObject o : hits) {
            shops.put(o);
        }
        // PoiJsonCodec.parseResponse reads its result key and the list at the top level, WifiUploadCallback wants 0.
        return new JSONObject().put("errorCode", 0).put("code", 0).put("message", "ok").put("shops", shops);
    }

    /** A scanned beacon string (uuid with or without dashes, maybe with major/minor) names the shop's beacon. */
    private static boolean containsBeacon(Set<String> seen, String uuidMajorMinor) {
        String[] parts = uuidMajorMinor.split(",");
        String compact = parts[0].replace("-", "");
        for (String s : seen) {
            String c = s.replace("-", "");
            if (c.contains(compact) && (c.length() == compact.length() || c.contains(parts[1]))) {
                return true;
            }
        }
        return false;
    }

    /** queryNearbyPoi() without arguments: shops whose wifi bssid or cell code is in the posted wifis/cells. */
    private JSONObject around(JSONObject body) throws Exception {
        Set<String> seen = new HashSet<>();
        collectStrings(body, seen);
        JSONArray out = new JSONArray();
        for (ShopData.Shop s : data.shops) {
            JSONArray wifis = new JSONArray();
            JSONArray cells = new JSONArray();
            for (String b : s.bssids) {
                if (seen.contains(b)) {
                    wifis.put(b);
                }
            }
            for (String c : s.cells) {
                if (seen.contains(c.toLowerCase(Locale.ROOT))) {
                    cells.put(c);
                }
            }
            if (wifis.length() + cells.length() > 0) {
                out.put(shopJson(s, "wgs84").put("matchedWifis", wifis).put("matchedCells", cells));
            }
        }
        return ok().put("data", out);
    }

    /** 118: forgets the posted uuid (extra.value). */
    private JSONObject clearUuid(JSONObject body) throws Exception {
        Object extra = find(body, "extra");
        String value = extra instanceof JSONObject ? ((JSONObject) extra).optString("value") : "";
        if (value.isEmpty()) {
            return error(13, "no uuid to clear");
        }
        clearedUuids.add(value);
        return ok();
    }

    /** 107: the filter rule (plain): {"code":200,"data":{"text":version,"items":[...]}}. */
    private String filterRule() throws Exception {
        JSONObject rule = data.filterRule == null ? new JSONObject() : data.filterRule;
        JSONObject d = new JSONObject().put("text", rule.optString("version"))
                .put("items", rule.optJSONArray("items") == null ? new JSONArray() : rule.optJSONArray("items"));
        return new JSONObject().put("code", 200).put("message", "ok").put("data", d).toString();
    }

    /** 108: the filter rule's version (plain): {"code":200,"data":{"value":version}}. */
    private String filterRuleVersion() throws Exception {
        String version = data.filterRule == null ? "" : data.filterRule.optString("version");
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("data", new JSONObject().put("value", version).put("text", version)).toString();
    }

    /** 110: multipart upload; the part "f1" must be a zip archive. */
    private String logUpload(String contentType, byte[] body) throws Exception {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return new JSONObject().put("code", 1).put("message", "no multipart boundary").toString();
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<int[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (next < 0) {
                break;
            }
            parts.add(new int[]{start + delimiter.length, next});
            start = next;
        }
        for (int[] p : parts) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p[0]);
            if (headerEnd < 0 || headerEnd > p[1]) {
                continue;
            }
            String headers = new String(body, p[0], headerEnd - p[0], StandardCharsets.UTF_8);
            if (!headers.contains("name=\"f1\"")) {
                continue;
            }
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String fileName = fn.find() ? fn.group(1) : "";
            int from = headerEnd + 4;
            int to = p[1] - 2; // the CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, from, Math.max(from, to));
            if (content.length < 4 || content[0] != 'P' || content[1] != 'K') {
                return new JSONObject().put("code", 2).put("message", "f1 is not a zip archive").toString();
            }
            List<String> entries = new ArrayList<>();
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(content))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    entries.add(e.getName());
                }
            }
            uploadedLogs.add(new UploadedLog(fileName, content, Collections.unmodifiableList(entries)));
            return new JSONObject().put("code", 0).put("message", "ok").put("fileName", fileName)
                    .put("size", content.length).put("entries", new JSONArray(entries)).toString();
        }
        return new JSONObject().put("code", 1).put("message", "no file part \"f1\"").toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- JSON helpers ----

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("errorCode", 0).put("errorMessage", "ok");
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("errorCode", code).put("errorMessage", message);
    }

    private static JSONObject shopJson(ShopData.Shop s, String coordinate) throws Exception {
        double[] c = ShopData.fromWgs84(coordinate, s.lng, s.lat);
        double[] g = ShopData.wgs84ToGcj02(s.lng, s.lat);
        double[] b = ShopData.gcj02ToBd09(g[0], g[1]);
        JSONObject o = new JSONObject();
        o.put("poiId", s.id);
        o.put("shopName", s.name);
        o.put("category", s.category);
        o.put("parentCategory", s.parentCategory);
        o.put("address", s.address);
        o.put("phone", s.phone);
        o.put("city", s.city);
        o.put("cityCode", s.cityCode);
        o.put("longitude", round6(c[0]));
        o.put("latitude", round6(c[1]));
        o.put("locationWGS84", round6(s.lng) + "," + round6(s.lat));
        o.put("locationGCJ02", round6(g[0]) + "," + round6(g[1]));
        o.put("locationBD09", round6(b[0]) + "," + round6(b[1]));
        JSONArray fence = new JSONArray();
        for (double[] v : s.fence) {
            double[] fc = ShopData.fromWgs84(coordinate, v[0], v[1]);
            fence.put(new JSONArray().put(round6(fc[0])).put(round6(fc[1])));
        }
        o.put("fence", fence);
        return o;
    }

    private static double round6(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    /** The first value under the key, searching nested objects and arrays depth-first. */
    static Object find(Object node, String key) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            if (o.has(key)) {
                return o.opt(key);
            }
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                Object r = find(o.opt(it.next()), key);
                if (r != null) {
                    return r;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object r = find(a.opt(i), key);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The first string "lng,lat" anywhere in the body that is not inside an array. */
    static double[] findLngLat(Object node) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                Object v = o.opt(it.next());
                if (v instanceof String && LNG_LAT.matcher((String) v).matches()) {
                    return parseLngLat((String) v);
                }
                double[] r = findLngLat(v);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The first array whose entries are all "lng,lat" strings. */
    static JSONArray findLngLatList(Object node) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                JSONArray r = findLngLatList(o.opt(it.next()));
                if (r != null) {
                    return r;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            boolean all = a.length() > 0;
            for (int i = 0; i < a.length() && all; i++) {
                all = a.opt(i) instanceof String && LNG_LAT.matcher(a.optString(i)).matches();
            }
            if (all) {
                return a;
            }
            for (int i = 0; i < a.length(); i++) {
                JSONArray r = findLngLatList(a.opt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    static double[] parseLngLat(String s) {
        Matcher m = LNG_LAT.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("not \"lng,lat\": " + s);
        }
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
    }

    /** Every string value in the body, lower case (bssids, beacon ids, cell codes). */
    private static void collectStrings(Object node, Set<String> out) {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                collectStrings(o.opt(it.next()), out);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                collectStrings(a.opt(i), out);
            }
        } else if (node instanceof String) {
            String s = ((String) node).trim().toLowerCase(Locale.ROOT);
            out.add(s);
            if (MAC.matcher(s).matches()) {
                out.add(s.replace('-', ':'));
            }
            if (s.startsWith("{") || s.startsWith("[")) {
                Object nested = parseJson(s);
                if (nested != null) {
                    collectStrings(nested, out);
                }
            }
        }
    }

    private static String stringOf(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static double numberOf(Object v, double fallback) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(v));
        } catch (Exception e) {
            return fallback;
        }
    }

    private static Set<String> categoriesOf(Object v) {
        Set<String> out = new HashSet<>();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                Object c = a.opt(i);
                out.add(c instanceof Number ? String.valueOf(((Number) c).longValue()) : String.valueOf(c).trim());
            }
        }
        return out;
    }
}
