/*
 * Unit tests of the SDK's local stores, called directly without initialising the SDK: LruCache
 * eviction, ApUploader and CellUploader saving lists and versions, UpdatePackageReader reading an
 * encrypted package, and the DatabaseUtil keyword and boundary tables. useApp points GeekManager
 * at the Robolectric application and sets a fixed 16-byte crypto key. closeDb closes the database
 * and restores both, so no test sees another's open database or key.
 */
package com.lorleza.geek.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lorleza.geek.sdk.b.model.scan.ApInfo;
import com.lorleza.geek.sdk.b.model.scan.CellLocationEntry;
import com.lorleza.geek.sdk.b.type.UpdateAction;
import com.lorleza.geek.sdk.b.type.UploadType;
import com.lorleza.geek.sdk.b.upload.impl.ApUploader;
import com.lorleza.geek.sdk.b.upload.impl.CellUploader;
import com.lorleza.geek.sdk.cache.LruCache;
import com.lorleza.geek.sdk.database.DatabaseHelper;
import com.lorleza.geek.sdk.database.DatabaseUtil;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.model.ResourceItem;
import com.lorleza.geek.sdk.thread.CryptoUtils;
import com.lorleza.geek.sdk.update.UpdatePackageReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The SDK's local stores: the LRU cache, the update uploaders and package reader, and the database tables. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private Context before;

    @Before
    public void useApp() {
        // The previous context is kept so closeDb can put it back.
        before = GeekManager.getInstance().context;
        GeekManager.getInstance().context = RuntimeEnvironment.getApplication();
        CryptoUtils.setKey("0123456789abcdef".getBytes());
    }

    @After
    public void closeDb() {
        DatabaseHelper.closeInstance();
        CryptoUtils.setKey(null);
        GeekManager.getInstance().context = before;
    }

    /**
     * progress acts as the number that the count and version lookups take (7 and 9 below), and tag
     * is what getStoredVersion returns.
     */
    private static ResourceItem item(UploadType type, int progress) {
        ResourceItem item = new ResourceItem();
        item.resourceType = type;
        item.progress = progress;
        item.tag = "t2";
        return item;
    }

    /** Evicting the only entry leaves no stale eldest, so the cache keeps to its limit. */
    @Test
    public void lruCacheKeepsItsLimit() {
        // With capacity 1, each put evicts the previous entry, so after "c" only "c" remains.
        LruCache<String, String> cache = new LruCache<>(1);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("3", cache.get("c"));
    }

    /**
     * A full list is saved (not thrown on, for cells too), a finished cell full item records its full version,
     * and a full list whose first item is null is decided without a crash.
     */
    @Test
    public void uploadersSaveFullListsAndVersions() {
        ApInfo ap = new ApInfo();
        ap.ssid = "s";
        ap.bssid = "b";
        ap.poiId = "p";
        ApUploader.getInstance().recordUploaded(Arrays.asList(ap), null, item(UploadType.AP_FULL, 7));
        assertEquals(1, DatabaseUtil.countApType(7));

        CellLocationEntry cell = new CellLocationEntry();
        cell.cellId = "c";
        cell.locationCode = "1";
        CellUploader cells = CellUploader.getInstance();
        cells.recordUploaded(Arrays.asList(cell), null, item(UploadType.CELL_FULL, 7));
        assertEquals(1, DatabaseUtil.countCellType(7));

        // finish stores the item's tag "t2" as the version for 7.
        cells.finish(item(UploadType.CELL_FULL, 7));
        assertEquals("t2", cells.getStoredVersion(7));

        // A list whose only item is null must be handled without throwing; there is no other
        // check.
        ApUploader.getInstance().decideUpdates(Arrays.asList((ResourceItem) null), null);
    }

    /** An update package whose encrypted unit is larger than 52 KB is read and saved, not failed. */
    @Test
    public void updatePackageReadsLargeUnit() throws Exception {
        // Each record is 22 bytes: a length byte and 6-byte id, a length short and 6-byte id, and
        // a length byte and 6-byte id. Worked through: 3000 records plus the 12-byte header come
        // to 66012 bytes, above 52 KB (53248).
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        int count = 3000;
        out.writeInt(1);
        out.writeFloat(0.5f);
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            String id = String.format("%06d", i);
            out.writeByte(6);
            out.writeBytes(id);
            out.writeShort(6);
            out.writeBytes(id);
            out.writeByte(6);
            out.writeBytes(id);
        }
        // NO_COMPRESSION keeps the deflated stream slightly larger than its input, so the
        // encrypted unit stays above 52 KB.
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION);
        deflater.setInput(plain.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) {
            packed.write(chunk, 0, deflater.deflate(chunk));
        }
        // The package's md5 string is also used as the AES key, 16 characters long.
        String md5 = "fedcba9876543210";
        byte[] iv = new byte[16];
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.getBytes(), "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(packed.toByteArray());

        ResourceItem item = item(UploadType.AP_FULL, 9);
        item.updatePolicy = UpdateAction.UPDATE;
        item.downloaded = true;
        item.md5 = md5;
        item.file = File.createTempFile("package", ".bin");
        try (DataOutputStream file = new DataOutputStream(new FileOutputStream(item.file))) {
            // File layout: an int giving the length of IV plus ciphertext, then the IV, then the
            // ciphertext.
            file.writeInt(iv.length + sealed.length);
            file.write(iv);
            file.write(sealed);
        }
        new UpdatePackageReader().process(Arrays.asList(item));
        // Every one of the 3000 records must be saved under type 9.
        assertEquals(count, DatabaseUtil.countApType(9));
    }

    /** A keyword is deleted by the lowercase form it was stored under. */
    @Test
    public void keywordDeleteMatchesStoredForm() throws Exception {
        JSONArray keywords = new JSONArray()
                .put(new JSONObject().put("keywords", new JSONArray().put("Cafe")).put("score", 1));
        // "Cafe" is stored in lowercase; deleting with the same JSON must still remove it.
        DatabaseUtil.insertKeywordsFromJson("", keywords);
        DatabaseUtil.deleteKeywordsByJson(keywords);
        assertEquals(0, DatabaseUtil.countSsidRows());
    }

    /** An area without categories, stored and matched after one with categories, does not take the earlier ones. */
    @Test
    public void areaWithoutCategoriesKeepsNone() throws Exception {
        JSONArray boundary = new JSONArray("[[116.4,39.91],[116.41,39.91],[116.41,39.92]]");
        JSONArray areas = new JSONArray()
                .put(new JSONObject().put("boundary", boundary).put("areaName", "A").put("idList", new JSONArray().put(5)))
                .put(new JSONObject().put("boundary", boundary).put("areaName", "B"));
        DatabaseUtil.insertBoundaries(areas, 3, "");

        LatLng point = new LatLng();
        point.latitude = 39.908;
        point.longitude = 116.397;
        Map<String, JSONArray> seen = new HashMap<>();
        DatabaseUtil.findMatchingPoint("sd183542536453436232343936", point, null,
                (lat, lng, polygon, categories, poiId) -> {
                    seen.put(poiId, categories);
                    return false;
                });
        assertEquals(2, seen.size());
        assertNotNull(seen.get("A"));
        // B's categories must be null, not A's [5].
        assertNull(seen.get("B"));
    }
}
