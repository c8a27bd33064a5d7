/*
 * Turns device scan data into an upload report and converts POI (shop) records between JSON and
 * AccessPoint objects in both directions. buildUploadJson gathers Wi-Fi, BLE, cell and scene lists
 * into one sdkInfo object and attaches it to the base package from ReportBuilder. buildDataJson
 * wraps a plain data string on the same kind of base. parseResponse reads a server reply into a
 * ShopResponse, while buildShopsJson and parseShop form a pair that write AccessPoint lists to
 * JSON and read single entries back with the same Constants key names. The private read and to
 * helpers convert between JSON arrays and lists, and each returns null when its input is absent
 * (or, for the to helpers, empty).
 */
package com.lorleza.geek.sdk.payload;

import android.text.TextUtils;

import com.lorleza.geek.sdk.R;
import com.lorleza.geek.sdk.config.Config;
import com.lorleza.geek.sdk.config.Constants;
import com.lorleza.geek.sdk.tracker.LocationTracker;
import com.lorleza.geek.sdk.location.GeekManager;
import com.lorleza.geek.sdk.location.IconConfigCache;
import com.lorleza.geek.sdk.location.SceneManager;
import com.lorleza.geek.sdk.model.AccessPoint;
import com.lorleza.geek.sdk.model.ApConfig;
import com.lorleza.geek.sdk.model.BleDevice;
import com.lorleza.geek.sdk.model.CellEntry;
import com.lorleza.geek.sdk.model.ServingCell;
import com.lorleza.geek.sdk.model.LatLng;
import com.lorleza.geek.sdk.model.NearPoi;
import com.lorleza.geek.sdk.model.PoiRecord;
import com.lorleza.geek.sdk.model.StringPair;
import com.lorleza.geek.sdk.model.WifiAp;
import com.lorleza.geek.sdk.model.WifiIdentity;
import com.lorleza.geek.sdk.model.WifiNetwork;
import com.lorleza.geek.sdk.model.WifiRecord;
import com.lorleza.geek.sdk.model.WifiSnapshot;
import com.lorleza.geek.sdk.thread.DeviceInfo;
import com.lorleza.geek.sdk.thread.SdkLog;
import com.lorleza.geek.sdk.thread.StringDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialises WiFi/BLE/cell scan results into the upload JSON and deserialises
 * the POI response.
 */
public final class PoiJsonCodec {

    /**
     * Names of the top-level arrays in the sdkInfo object built by buildUploadJson. The home Wi-Fi
     * list is stored under cellListKey and the CellEntry list under eventListKey, so these names
     * say where data goes, not what it is.
     */
    public static final String wifiListKey        = Constants.KEY_WIFI_LIST;
    public static final String cellListKey        = Constants.KEY_CELL_LIST;
    public static final String beaconListKey      = Constants.KEY_BEACON_LIST;
    public static final String eventListKey       = Constants.KEY_EVENT_LIST;

    /**
     * Per-record field names for the upload report, plus the cell identity names; latitudeKey and
     * longitudeKey also name the device coordinates written straight onto sdkInfo.
     */
    public static final String ssidKey            = Constants.KEY_SSID;
    public static final String macKey             = Constants.KEY_MAC;
    public static final String channelKey         = Constants.KEY_CHANNEL;
    public static final String rssiKey            = Constants.KEY_RSSI;
    /**
     * Static finals resolved through StringDecoder are computed once, when the class is first
     * initialised, and shared by every call after that.
     */
    public static final String timestampKey       = StringDecoder.unscrambleString(new byte[]{});
    public static final String latitudeKey        = Constants.KEY_LATITUDE;
    public static final String longitudeKey       = Constants.KEY_LONGITUDE;
    public static final String cellAreaKey        = Constants.KEY_CELL_AREA;
    public static final String cellCidKey         = Constants.KEY_CELL_ID;
    public static final String cellMncKey         = Constants.KEY_CELL_MNC;
    public static final String cellSignalKey      = Constants.KEY_CELL_SIGNAL;
    public static final String networkTypeKey     = StringDecoder.unscrambleString(new byte[]{});
    public static final String neighborCellsKey   = StringDecoder.unscrambleString(new byte[]{});
    public static final String frequencyKey       = StringDecoder.unscrambleString(new byte[]{});
    /**
     * Written first into every sdkInfo object, holding the value of DeviceInfo.getDeviceId().
     */
    public static final String deviceIdKey        = Constants.KEY_DEVICE_ID;

    /**
     * Names read from the POI query reply by parseResponse. Several resolve to the same Constants
     * entries as the upload names above, so changing one constant changes both formats at once.
     */
    public static final String codeKey            = Constants.KEY_CODE;
    public static final String messageKey         = Constants.KEY_MESSAGE;
    public static final String shopsKey           = Constants.KEY_SHOPS;
    public static final String shopIdKey          = Constants.KEY_SHOP_ID;
    public static final String titleKey           = Constants.KEY_TITLE;
    public static final String addressKey         = Constants.KEY_ADDRESS;
    public static final String phoneKey           = Constants.KEY_PHONE;
    public static final String categoryKey        = Constants.KEY_CATEGORY;
    public static final String subCategoryKey     = Constants.KEY_SUB_CATEGORY;
    /**
     * extraKey1 and extraKey2 reuse the longitude and latitude names, so parseResponse reads a
     * shop's coordinates from the same field names the upload uses for the device position.
     */
    public static final String extraKey1          = Constants.KEY_LONGITUDE;
    public static final String extraKey2          = Constants.KEY_LATITUDE;
    public static final String pathKey            = Constants.KEY_PATH;
    public static final String typeKey            = Constants.KEY_TYPE;
    public static final String updateTimeKey      = Constants.KEY_UPDATE_TIME;
    public static final String imageKey           = Constants.KEY_IMAGE;
    public static final String expireTimeKey      = Constants.KEY_EXPIRE_TIME;
    public static final String ratingKey          = Constants.KEY_RATING;
    public static final String priceKey           = Constants.KEY_PRICE;
    public static final String detailKey          = Constants.KEY_DETAIL;
    public static final String linkKey            = Constants.KEY_LINK;
    /**
     * weixinKey, qrKey and levelKey share their names with macKey, channelKey and ssidKey, so
     * parseResponse reads a shop's weixin, qrCode and level from fields named like a scan record's
     * mac, channel and ssid.
     */
    public static final String weixinKey          = Constants.KEY_MAC;
    public static final String qrKey              = Constants.KEY_CHANNEL;
    public static final String levelKey           = Constants.KEY_SSID;
    /**
     * Field names inside a shop's item array, which parseResponse turns into WifiNetwork objects;
     * itemValueKey shares its name with titleKey.
     */
    public static final String itemNameKey        = Constants.KEY_ITEM_NAME;
    public static final String itemValueKey       = Constants.KEY_TITLE;
    public static final String itemUrlKey         = Constants.KEY_ITEM_URL;
    public static final String itemCountKey       = StringDecoder.unscrambleString(new byte[]{});
    public static final String itemsKey           = StringDecoder.unscrambleString(new byte[]{});
    public static final String productsKey        = StringDecoder.unscrambleString(new byte[]{});
    public static final String tagsListKey        = StringDecoder.unscrambleString(new byte[]{});
    public static final String labelsKey          = StringDecoder.unscrambleString(new byte[]{});
    public static final String categoryIdsKey     = StringDecoder.unscrambleString(new byte[]{});
    public static final String nearbyKey          = StringDecoder.unscrambleString(new byte[]{});
    public static final String nearbyExtraKey     = StringDecoder.unscrambleString(new byte[]{});
    public static final String boundaryKey        = StringDecoder.unscrambleString(new byte[]{});
    public static final String regionsKey         = StringDecoder.unscrambleString(new byte[]{});
    public static final String itemTypeKey        = StringDecoder.unscrambleString(new byte[]{});
    public static final String itemIdKey          = StringDecoder.unscrambleString(new byte[]{});
    public static final String statusKey          = StringDecoder.unscrambleString(new byte[]{});
    public static final String flagKey            = StringDecoder.unscrambleString(new byte[]{});
    public static final String scoreKey           = StringDecoder.unscrambleString(new byte[]{});
    public static final String countKey           = Constants.KEY_COUNT;
    public static final String sourceKey          = StringDecoder.unscrambleString(new byte[]{});
    public static final String distanceKey        = StringDecoder.unscrambleString(new byte[]{});
    public static final String productNameKey     = StringDecoder.unscrambleString(new byte[]{});
    /**
     * productImageKey resolves to the same name as deviceIdKey, so a product's image is read from
     * a field named like the device id.
     */
    public static final String productCodeKey     = Constants.KEY_PRODUCT_CODE;
    public static final String productCountKey    = StringDecoder.unscrambleString(new byte[]{});
    public static final String productUrlKey      = StringDecoder.unscrambleString(new byte[]{});
    public static final String productImageKey    = Constants.KEY_DEVICE_ID;
    public static final String productDescKey     = StringDecoder.unscrambleString(new byte[]{});
    /**
     * Names of two extra string arrays whose entries are lowercased and appended to a shop's
     * wifiTags after the tags read from tagsListKey.
     */
    public static final String extraTagsKey       = StringDecoder.unscrambleString(new byte[]{});
    public static final String extraLabelsKey     = StringDecoder.unscrambleString(new byte[]{});

    /**
     * Build the upload JSON report from raw Wi-Fi / BLE scan results and the
     * cellular identity.
     */
    public static String buildUploadJson(List<WifiRecord> wifiList,
                                         List<WifiRecord> homeWifiList,
                                         List<BleDevice> beaconList,
                                         String dataJson,
                                         double latitude, double longitude, long locationTime,
                                         List<CellEntry> cellInfoList,
                                         List<WifiAp> locationScenes,
                                         String eventJson) {
        // The base package is built from the caller's coordinates before the LocationTracker
        // fallback below runs. A call with 0, 0 therefore hands zeros to ReportBuilder while
        // sdkInfo may still receive tracked coordinates. This call sits outside the try block, so
        // an exception thrown here reaches the caller instead of being printed.
        JSONObject bssPackage = ReportBuilder.buildFullInfo(dataJson, latitude, longitude, locationTime);
        try {
            JSONObject sdkInfo = new JSONObject();
            sdkInfo.put(deviceIdKey, DeviceInfo.getDeviceId());

            // 獲取經緯度
            if (latitude == 0 && longitude == 0) {
                // The tracker is used only when both values are exactly zero. A caller passing
                // latitude 0 with a non-zero longitude keeps its own values. When the fallback
                // does run, locationTime is replaced as well, so all three values come from the
                // same fix.
                latitude = LocationTracker.getInstance().latitude;
                longitude = LocationTracker.getInstance().longitude;
                locationTime = LocationTracker.getInstance().locationTime;
            }
            // Coordinates are written only when both are strictly positive. For example, latitude
            // -33.9 leaves out latitude, longitude and locationTime together. locationTime is
            // added only when it is also positive.
            if (latitude > 0 && longitude > 0) {
                sdkInfo.put(latitudeKey, latitude);
                sdkInfo.put(longitudeKey, longitude);
                if (locationTime > 0) {
                    sdkInfo.put("locationTime", locationTime);
                }
            }

            // WiFi chain
            JSONArray temp = new JSONArray();
            // Each scan record becomes one object with bssid under macKey, bandwidth under
            // channelKey, ssid under ssidKey, channel under rssiKey and level under frequencyKey.
            // The array is attached only when the list has entries, so a null or empty list leaves
            // wifiListKey out of sdkInfo entirely.
            if (wifiList != null && !wifiList.isEmpty()) {
                for (WifiRecord item : wifiList) {
                    JSONObject object = new JSONObject();
                    object.put(macKey, item.bssid);
                    object.put(channelKey, item.bandwidth);
                    object.put(ssidKey, item.ssid);
                    object.put(rssiKey, item.channel);
                    object.put(frequencyKey, item.level);
                    temp.put(object);
                }
                sdkInfo.put(wifiListKey, temp);
            }

            // The home list uses the same five-field layout as the main Wi-Fi list, optionally
            // adds a timestamp, and is attached under cellListKey when it has at least one record.
            JSONArray tempVPN = new JSONArray();
            if (homeWifiList != null && !homeWifiList.isEmpty()) {
                for (WifiRecord item : homeWifiList) {
                    JSONObject object = new JSONObject();
                    object.put(macKey, item.bssid);
                    object.put(channelKey, item.bandwidth);
                    object.put(ssidKey, item.ssid);
                    object.put(rssiKey, item.channel);
                    object.put(frequencyKey, item.level);
                    // The scan timestamp is added only when Config.reportScanTime is 1 and the
                    // record's timestamp is positive. Otherwise the object carries the same five
                    // fields as the main list.
                    if (Config.reportScanTime == 1) {
                        if (item.timestamp > 0) {
                            sdkInfo.hashCode();
                            object.put(timestampKey, item.timestamp);
                        }
                    }
                    tempVPN.put(object);
                }
                sdkInfo.put(cellListKey, tempVPN);
            }

            if ("open".equalsIgnoreCase("mxAll")) {
                JSONObject data = new JSONObject();
                data.put("data", tempVPN);
                GeekManager.getInstance().onEvent(201, data);
            }

            // 蓝牙
            JSONArray ble = new JSONArray();
            // BLE devices get three fields: bssid under macKey, ssid under channelKey and level
            // under rssiKey. A null or empty list adds nothing, not even an empty array.
            if (beaconList != null && !beaconList.isEmpty()) {
                for (BleDevice item : beaconList) {
                    JSONObject object = new JSONObject();
                    object.put(macKey, item.bssid);
                    object.put(channelKey, item.ssid);
                    object.put(rssiKey, item.level);
                    ble.put(object);
                }
                sdkInfo.put(beaconListKey, ble);
            }

            // event日志
            if (cellInfoList != null && !cellInfoList.isEmpty()) {
                // Each CellEntry adds its cellCode and cellType under the literal names code and
                // type. The filled array is attached under eventListKey, and a null or empty list
                // leaves that name out.
                JSONArray event = new JSONArray();
                for (CellEntry item : cellInfoList) {
                    JSONObject object = new JSONObject();
                    object.put("code", item.cellCode);
                    object.put("type", item.cellType);
                    object.put("", item.location);
                    event.put(object);
                }
                sdkInfo.put(eventListKey, event);
            }

            // Wi-Fi 与 iBeacon 分别放入各自的数组
            if (locationScenes != null && locationScenes.size() > 0) {
                // Both arrays start null and are created on the first entry of their kind. A scene
                // list with only Wi-Fi entries therefore never adds iBeaconList, and a list with
                // only hidden entries never adds the Wi-Fi array.
                JSONArray array1 = null;
                JSONArray array2 = null;
                for (WifiAp temp1 : locationScenes) {
                    JSONObject wifi = new JSONObject();
                    // A hidden entry is reported as an iBeacon by its lowercased ssid, and any
                    // other entry by its lowercased bssid, both with rssi as level. toLowerCase
                    // uses the default locale. A null ssid or bssid throws here, and the outer
                    // catch then returns the package without sdkInfo.
                    if (temp1.hidden) {
                        //ibeacon
                        if (null == array2) {
                            array2 = new JSONArray();
                        }
                        wifi.put("iBeacon", temp1.ssid.toLowerCase());
                        wifi.put("level", temp1.rssi);
                        array2.put(wifi);
                    } else {
                        //wifi
                        if (null == array1) {
                            array1 = new JSONArray();
                        }
                        wifi.put("bssid", temp1.bssid.toLowerCase());
                        wifi.put("level", temp1.rssi);
                        array1.put(wifi);
                    }
                }
                if (array1 != null) {
                    sdkInfo.put("", array1);
                }

                if (array2 != null) {
                    sdkInfo.put("iBeaconList", array2);
                }
            }

            if (!TextUtils.isEmpty(eventJson)) {
                sdkInfo.put("", eventJson);
            }

            // 取基站信息
            ServingCell cell = DeviceInfo.getCellInfo();
            // Cell identity is added only when DeviceInfo returns a cell and its mnc is non-zero.
            // Each identity value is written as text through String.valueOf, and mcc goes under
            // cellSignalKey.
            if (cell != null) {
                if (cell.mnc != 0) {
                    sdkInfo.put(cellAreaKey, String.valueOf(cell.areaCode));
                    sdkInfo.put(cellCidKey, String.valueOf(cell.cellId));
                    sdkInfo.put(cellMncKey, String.valueOf(cell.mnc));
                    sdkInfo.put(cellSignalKey, String.valueOf(cell.mcc));
                    sdkInfo.put(Constants.KEY_CELL_NETWORK_TYPE, String.valueOf(cell.networkType));
                    sdkInfo.put("", cell.pci);
                    if (cell.networkType == 0) {
                        sdkInfo.put("bandwidth", cell.bandwidth);
                        sdkInfo.put("", cell.earfcn);
                        sdkInfo.put("", cell.rsrp);
                        sdkInfo.put("", cell.rsrq);
                        sdkInfo.put("", cell.rssi);
                        sdkInfo.put("", cell.rssnr);
                    } else if (cell.networkType == 3) {
                        sdkInfo.put("", cell.csiRsrp);
                        sdkInfo.put("", cell.csiRsrq);
                        sdkInfo.put("", cell.csiSinr);
                        sdkInfo.put("", cell.ssRsrp);
                        sdkInfo.put("", cell.ssRsrq);
                        sdkInfo.put("", cell.arfcn);
                        sdkInfo.put("ssSinr", cell.ssSinr);
                    }
                }
            }

            // networkTypeKey is written from Config.networkMode whether or not the cell branch
            // above added anything.
            sdkInfo.put(networkTypeKey, Config.networkMode);

            // Neighbour cells from SceneManager are added only in networkMode 1, and only when the
            // returned array exists and has at least one element.
            if (Config.networkMode == 1) {
                JSONArray neighbors = SceneManager.getInstance().buildJsonArray();
                if (neighbors != null && neighbors.length() > 0) {
                    sdkInfo.put(neighborCellsKey, neighbors);
                }
            }

            // sdkInfo is attached as the last step. Any exception above therefore leaves
            // bssPackage with no sdkInfo at all, instead of a half-filled one.
            bssPackage.put(ReportBuilder.keySdkInfo, sdkInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The base package is returned as text even when filling sdkInfo failed, so callers cannot
        // tell a failed report from one with no scan data.
        return bssPackage.toString();
    }

    /**
     * Build a data payload.
     */
    public static String buildDataJson(String dataJson) {
        try {
            JSONObject data;
            // dataJson is stored as a string value inside its own object, not parsed. It therefore
            // appears as an escaped string inside the outer JSON.
            JSONObject timeJson = new JSONObject();
            timeJson.put("", dataJson);
            // Unlike buildUploadJson, the first argument here is the device id, and the
            // coordinates and time are all zero.
            data = ReportBuilder.buildFullInfo(DeviceInfo.getDeviceId(), 0, 0, 0);
            // The wrapper object goes under the literal name data in the base package.
            data.put("data", timeJson);
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // null means building failed, so callers must check for it before sending.
        return null;
    }

    /**
     * 解析POI查询的返回数据
     */
    public static ShopResponse parseResponse(String json) {
        // The response starts with code -1 and no shops. It keeps those defaults when json is
        // null, empty or not valid JSON.
        ShopResponse response = new ShopResponse();

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                // optInt falls back to -1 when code is missing or not a number, which matches the
                // default. A reply without a code and a reply that failed to parse therefore look
                // the same to callers.
                response.code = object.optInt(codeKey, -1);
                response.message = object.optString(messageKey);
                // Without a shops array, response.shops stays null. A present but empty array
                // gives an empty list, so callers can tell the two cases apart.
                JSONArray shops = object.optJSONArray(shopsKey);
                if (shops != null) {
                    List<AccessPoint> shopList = new ArrayList<>();
                    int shopCount = shops.length();
                    for (int i = 0; i < shopCount; i++) {
                        JSONObject item = shops.optJSONObject(i);
                        // Entries of the shops array that are not objects are skipped rather than
                        // failing the whole parse.
                        if (item == null) {
                            continue;
                        }

                        AccessPoint shop = new AccessPoint();
                        // Each opt call gives an empty string, 0 or false when its field is
                        // missing, so a shop entry that holds only an id still parses into a full
                        // AccessPoint.
                        shop.shopId = item.optString(shopIdKey);
                        shop.name = item.optString(titleKey);
                        shop.address = item.optString(addressKey);
                        shop.phone = item.optString(phoneKey);
                        shop.category = item.optString(categoryKey);
                        shop.subCategory = item.optString(subCategoryKey);
                        shop.path = item.optString(pathKey);
                        shop.type = item.optString(typeKey);
                        shop.updateTime = item.optLong(updateTimeKey);
                        shop.image = item.optString(imageKey);
                        shop.expireTime = item.optLong(expireTimeKey);
                        shop.rating = item.optString(ratingKey);
                        shop.price = item.optString(priceKey);
                        shop.detail = item.optString(detailKey);
                        shop.link = item.optString(linkKey);
                        shop.quickappUrl = item.optString("quickappUrl");
                        shop.weixin = item.optString(weixinKey);
                        shop.qrCode = item.optString(qrKey);
                        shop.level = item.optInt(levelKey);
                        shop.longitude = item.optString(extraKey1);
                        shop.latitude = item.optString(extraKey2);
                        shop.locationWgs84 = item.optString("locationWGS84");
                        shop.locationGcj02 = item.optString("locationGCJ02");
                        shop.locationBd09 = item.optString("locationBD09");
                        shop.status = item.optInt(statusKey);
                        shop.connected = item.optBoolean(flagKey);
                        shop.score = item.optInt(scoreKey);
                        shop.count = item.optInt(countKey);
                        shop.source = item.optString(sourceKey);
                        shop.distance = item.optLong(distanceKey);

                        // Entries of the item array map onto WifiNetwork fields as follows:
                        // itemNameKey to ssid, itemValueKey to bssid, itemCountKey to
                        // securityType, itemTypeKey to level, itemIdKey to capabilities and
                        // itemUrlKey to operator. buildShopsJson later writes these fields out
                        // under its own network names.
                        JSONArray products = item.optJSONArray(itemsKey);
                        if (products != null) {
                            int productCount = products.length();
                            List<WifiNetwork> productList = new ArrayList<>();
                            for (int j = 0; j < productCount; j++) {
                                WifiNetwork product = new WifiNetwork();
                                JSONObject productItem = products.optJSONObject(j);
                                product.ssid = productItem.optString(itemNameKey);
                                product.bssid = productItem.optString(itemValueKey);
                                product.securityType = productItem.optInt(itemCountKey);
                                product.level = productItem.optInt(itemTypeKey);
                                product.capabilities = productItem.optString(itemIdKey);
                                product.operator = productItem.optString(itemUrlKey);
                                productList.add(product);
                            }
                            shop.networks = productList;
                        }

                        // Recommended shops reuse WifiSnapshot fields: ssid holds the shop id,
                        // bssid the shop name, level the score and capabilities the source.
                        // buildShopsJson and parseShop keep the same mapping, so the meaning
                        // survives a round trip.
                        JSONArray recommendedShops = item.optJSONArray("recommendShop");
                        if (recommendedShops != null) {
                            int recommendedShopCount = recommendedShops.length();
                            List<WifiSnapshot> recommendShopList = new ArrayList<>();
                            for (int j = 0; j < recommendedShopCount; j++) {
                                WifiSnapshot product = new WifiSnapshot();
                                JSONObject productItem = recommendedShops.optJSONObject(j);
                                product.ssid = productItem.optString(shopIdKey);
                                product.bssid = productItem.optString("shopName");
                                product.level = productItem.optInt(Constants.KEY_SCORE);
                                product.capabilities = productItem.optString(Constants.KEY_SOURCE);
                                recommendShopList.add(product);
                            }
                            shop.recommendShops = recommendShopList;
                        }

                        // Product entries become PoiRecord objects with name, code, count, url,
                        // image and description. buildShopsJson later writes all of these except
                        // description.
                        JSONArray menuItems = item.optJSONArray(productsKey);
                        if (menuItems != null) {
                            int menuCount = menuItems.length();
                            List<PoiRecord> menuList = new ArrayList<>();
                            for (int j = 0; j < menuCount; j++) {
                                PoiRecord menuItem = new PoiRecord();
                                JSONObject temp = menuItems.optJSONObject(j);
                                menuItem.name = temp.optString(productNameKey);
                                menuItem.code = temp.optString(productCodeKey);
                                menuItem.count = temp.optInt(productCountKey);
                                menuItem.url = temp.optString(productUrlKey);
                                menuItem.image = temp.optString(productImageKey);
                                menuItem.description = temp.optString(productDescKey);
                                menuList.add(menuItem);
                            }
                            shop.products = menuList;
                        }

                        // These string lists keep their original case. Only the two nearby lists
                        // below pass true, which lowercases them.
                        shop.wifiTags = readStrings(item, tagsListKey, false);
                        shop.eventList = readStrings(item, Constants.KEY_EVENT_LIST, false);
                        shop.labels = readStrings(item, labelsKey, false);
                        shop.categoryIds = readCategoryIds(item, categoryIdsKey);
                        shop.tagList = readTagIds(item, "tagList");
                        shop.nearPois = readNearPois(item, "nearPoiList");

                        // Both nearby arrays are lowercased and merged into nearBssids. When both
                        // exist, the second is appended to the first, so ["AA"] and ["bb"] give
                        // ["aa", "bb"]. When only one exists, it is used alone. When neither
                        // exists, nearBssids stays null.
                        List<String> nearWifiList1 = readStrings(item, nearbyKey, true);
                        List<String> nearWifiList2 = readStrings(item, nearbyExtraKey, true);
                        if (nearWifiList1 != null) {
                            if (nearWifiList2 != null) {
                                nearWifiList1.addAll(nearWifiList2);
                            }
                            shop.nearBssids = nearWifiList1;
                        } else {
                            shop.nearBssids = nearWifiList2;
                        }

                        // Extra tags here, and extra labels further down, are lowercased and
                        // appended after the tags read from tagsListKey. The list is created first
                        // when tagsListKey was absent, so wifiTags is non-null whenever any extra
                        // entry exists.
                        List<String> extraTags = readLowerCaseStrings(item, extraTagsKey);
                        if (extraTags != null && extraTags.size() > 0) {
                            if (shop.wifiTags == null) {
                                shop.wifiTags = new ArrayList<>();
                            }
                            shop.wifiTags.addAll(extraTags);
                        }

                        shop.boundaries = readBoundaries(item, boundaryKey);
                        shop.regions = readRegions(item, regionsKey);
                        // apConfig is null when the shop has no config object. buildShopsJson then
                        // skips both the category parsing and the config block.
                        shop.apConfig = readApConfig(item);
                        List<String> extraLabels = readLowerCaseStrings(item, extraLabelsKey);
                        if (extraLabels != null && extraLabels.size() > 0) {
                            if (shop.wifiTags == null) {
                                shop.wifiTags = new ArrayList<>();
                            }
                            shop.wifiTags.addAll(extraLabels);
                        }

                        shopList.add(shop);
                    }
                    // shops is assigned only after the whole loop finishes. An exception partway
                    // through therefore leaves shops null, while code and message keep the values
                    // already read.
                    response.shops = shopList;
                }
            }
        } catch (Throwable e) {
            // Any Throwable is printed and swallowed, so the caller always gets a ShopResponse
            // object back, possibly with only its defaults.
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Returns null when the key is missing or does not hold an array. Otherwise it returns one
     * string per element, lowercased in the default locale when lowercase is true. optString turns
     * non-string elements into text, so [1, "A"] with lowercase gives ["1", "a"].
     */
    private static List<String> readStrings(JSONObject object, String key, boolean lowercase) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<String> tags = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String tag = array.optString(i);
                if (lowercase) {
                    tags.add(tag.toLowerCase());
                } else {
                    tags.add(tag);
                }
            }
            return tags;
        }
        return null;
    }

    /**
     * Same as the three-argument form but never lowercases. parseShop uses it for labels, which
     * keeps their case.
     */
    private static List<String> readStrings(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<String> tags = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                tags.add(array.optString(i));
            }
            return tags;
        }
        return null;
    }

    /**
     * A missing key gives null. Elements that are not numbers become 0 through optInt, so [5, "x"]
     * gives [5, 0], and a numeric string such as "7" is read as 7.
     */
    private static List<Integer> readCategoryIds(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<Integer> tags = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                tags.add(array.optInt(i));
            }
            return tags;
        }
        return null;
    }

    /**
     * Reads ids the same way as readCategoryIds. Zeros read here are dropped again when
     * buildShopsJson writes tagList.
     */
    private static List<Integer> readTagIds(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<Integer> tags = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                tags.add(array.optInt(i));
            }
            return tags;
        }
        return null;
    }

    /**
     * Builds one NearPoi per element, taking poiId from KEY_NEAR_POI_ID and wifiLevel from the
     * literal name wifiLevel. A non-object element makes optJSONObject return null, and the next
     * read then throws to the caller.
     */
    private static List<NearPoi> readNearPois(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<NearPoi> infos = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                NearPoi info = new NearPoi();
                JSONObject item = array.optJSONObject(i);
                info.poiId = item.optString(Constants.KEY_NEAR_POI_ID);
                info.poiName = item.optString("");
                info.wifiLevel = item.optInt("wifiLevel");
                infos.add(info);
            }
            return infos;
        }
        return null;
    }

    /**
     * A missing config object gives null. Every flag defaults to false except displayEnabled,
     * which defaults to true, and checkInterval defaults to 600000. An empty config object
     * therefore still yields a fully set ApConfig.
     */
    private static ApConfig readApConfig(JSONObject object) {
        JSONObject prop = object.optJSONObject(Constants.KEY_AP_CONFIG);
        if (prop != null) {
            ApConfig conf = new ApConfig();
            conf.parseCategory = prop.optBoolean(Constants.KEY_PARSE_CATEGORY, false);
            conf.notifyEnabled = prop.optBoolean(Constants.KEY_NOTIFY_ENABLED, false);
            conf.popupEnabled = prop.optBoolean(Constants.KEY_POPUP_ENABLED, false);
            conf.voiceEnabled = prop.optBoolean(Constants.KEY_VOICE_ENABLED, false);
            conf.vibrateEnabled = prop.optBoolean(Constants.KEY_VIBRATE_ENABLED, false);
            conf.autoConnect = prop.optBoolean(Constants.KEY_AUTO_CONNECT, false);
            conf.displayEnabled = prop.optBoolean(Constants.KEY_DISPLAY_ENABLED, true);
            conf.recommendEnabled = prop.optBoolean(Constants.KEY_RECOMMEND_ENABLED, false);
            conf.couponEnabled = prop.optBoolean(Constants.KEY_COUPON_ENABLED, false);
            conf.soundEnabled = prop.optBoolean(Constants.KEY_SOUND_ENABLED, false);
            conf.floatEnabled = prop.optBoolean(Constants.KEY_FLOAT_ENABLED, false);
            conf.reportEnabled = prop.optBoolean(Constants.KEY_REPORT_ENABLED, false);
            conf.cacheEnabled = prop.optBoolean(Constants.KEY_CACHE_ENABLED, false);
            conf.checkInterval = prop.optLong(Constants.KEY_CHECK_INTERVAL, 600000);
            return conf;
        }
        return null;
    }

    /**
     * Gives the same result as the two-argument readStrings: null for a missing key, otherwise
     * every element as text. parseShop uses it for eventList and nearBssids.
     */
    private static List<String> readStringList(JSONObject object, String key) {
        List<String> tags = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            for (int i = 0; i < count; i++) {
                tags.add(array.optString(i));
            }
            return tags;
        }
        return null;
    }

    /**
     * Reads a list of polygons, each an array of [longitude, latitude] pairs. Polygon entries that
     * are not arrays are skipped. For each point, the value at index 1 is passed to LatLng first
     * and the value at index 0 second, matching the pair order that toBoundaryArray writes.
     */
    private static List<List<LatLng>> readBoundaries(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<List<LatLng>> boundaries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSONArray latLngArray = array.optJSONArray(i);
                if (latLngArray != null) {
                    List<LatLng> latLngs = new ArrayList<>();
                    for (int j = 0; j < latLngArray.length(); j++) {
                        JSONArray gps = latLngArray.optJSONArray(j);
                        // 数组顺序为 [经度, 纬度]
                        latLngs.add(new LatLng(gps.optDouble(1), gps.optDouble(0)));
                    }
                    boundaries.add(latLngs);
                }
            }
            return boundaries;
        }
        return null;
    }

    /**
     * Region objects become key/value pairs. Non-object elements are skipped, so the result can be
     * shorter than the array, for example [{..}, 3] gives one pair.
     */
    private static List<StringPair> readRegions(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<StringPair> regionsList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSONObject region = array.optJSONObject(i);
                if (region != null) {
                    StringPair idName = new StringPair();
                    idName.key = region.optString(Constants.KEY_REGION_KEY);
                    idName.value = region.optString(Constants.KEY_REGION_VALUE);
                    regionsList.add(idName);
                }
            }
            return regionsList;
        }
        return null;
    }

    /**
     * Always lowercases, in the default locale, and returns null for a missing key. It feeds
     * wifiTags in both parseResponse and parseShop.
     */
    private static List<String> readLowerCaseStrings(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array != null) {
            int count = array.length();
            List<String> extraTags = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                extraTags.add(array.optString(i).toLowerCase());
            }
            return extraTags;
        }
        return null;
    }

    /**
     * Each element is a two-item array read as [ssid, bssid], and every identity is given the poi
     * id passed in. toIdentityArray writes the same pair layout and leaves the poi out, which is
     * why it has to be supplied here.
     */
    private static List<WifiIdentity> readWifiIdentities(JSONObject data, String poi) {
        JSONArray wifiArray = data.optJSONArray(Constants.KEY_WIFI_IDENTITIES);
        if (wifiArray != null) {
            int count = wifiArray.length();
            List<WifiIdentity> wifis = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSONArray item = wifiArray.optJSONArray(i);
                String ssid = item.optString(0);
                String bssid = item.optString(1);
                WifiIdentity hit = new WifiIdentity();
                hit.ssid = ssid;
                hit.bssid = bssid;
                hit.poi = poi;
                wifis.add(hit);
            }
            return wifis;
        }
        return null;
    }

    /**
     * 构造POI查询json数据
     *
     * @param shops          需要转换的POI列表
     * @param lightMode      为true时跳过已连接的POI并且不带网络详细数据
     * @param requestNetwork 是否需要返回网络的服务信息
     * @return 转换后的json数组
     */
    public static JSONArray buildShopsJson(List<AccessPoint> shops, boolean lightMode, boolean requestNetwork) {
        // The array is filled shop by shop. An exception stops the loop, but the shops already
        // written are still returned.
        JSONArray jsonArray = new JSONArray();
        try {
            if (shops != null) {
                for (AccessPoint shop : shops) {
                    // Null entries in the input list are skipped without a log line.
                    if (shop == null) {
                        continue;
                    }
                    // In light mode a connected shop is not written at all. Its id is recorded
                    // once in SceneManager.connectedShopKeys, but only when that collection exists
                    // and does not yet hold the id. A log line names the skipped shop.
                    if (lightMode && shop.connected) {
                        SceneManager sceneManager = SceneManager.getInstance();
                        String shopId = shop.shopId;
                        if (sceneManager.connectedShopKeys != null && !sceneManager.connectedShopKeys.contains(shopId)) {
                            sceneManager.connectedShopKeys.add(shopId);
                        }
                        SdkLog.logResourceFormatted(R.string.geek_sdk_log_811, new Object[]{shop.name});
                        continue;
                    }
                    JSONObject jsonObject = new JSONObject();
                    // The name and the path are written without an emptiness check. Address, link
                    // and quickappUrl are written only when non-empty, so they are left out rather
                    // than sent as empty strings.
                    jsonObject.put(Constants.KEY_SHOP_NAME, shop.name);
                    if (!TextUtils.isEmpty(shop.address)) {
                        jsonObject.put(Constants.KEY_SHOP_ADDRESS, shop.address);
                    }
                    if (!TextUtils.isEmpty(shop.link)) {
                        jsonObject.put(Constants.KEY_SHOP_LINK, shop.link);
                    }
                    if (!TextUtils.isEmpty(shop.quickappUrl)) {
                        jsonObject.put("quickappUrl", shop.quickappUrl);
                    }
                    String address = shop.path;
                    jsonObject.put(Constants.KEY_SHOP_PATH, address);
                    // Category parsing runs only when Constants.CHANNEL_CATEGORY is "open" and the
                    // shop's apConfig asks for it. A path such as "x-y-a&b" splits into three
                    // parts: the category comes from shop.category, the secondary category is "y",
                    // and the organisations array is ["a", "b"]. A path with two or four parts
                    // adds none of these fields.
                    if ("open".equals(Constants.CHANNEL_CATEGORY)) {//解析地址
                        if (shop.apConfig != null && shop.apConfig.parseCategory) {
                            if (address.contains("-")) {
                                String[] split = address.split("-");
                                if (split.length == 3) {
                                    String category = shop.category;
                                    String subC = split[1];
                                    String org = split[2];
                                    jsonObject.put(Constants.KEY_CATEGORY, category);
                                    jsonObject.put(Constants.KEY_SECONDARY_CATEGORY, subC);
                                    JSONArray organField = new JSONArray();
                                    if (org.contains("&")) {
                                        String[] split1 = org.split("&");
                                        for (String s : split1) {
                                            organField.put(s);
                                        }
                                    } else {
                                        organField.put(org);
                                    }
                                    jsonObject.put(Constants.KEY_ORGANIZATIONS, organField);
                                }
                            }
                        }
                    }
                    // These fields are written without emptiness checks. A null String value makes
                    // JSONObject.put drop the key rather than store a JSON null.
                    jsonObject.put(Constants.KEY_IMAGE, shop.image);
                    jsonObject.put(Constants.KEY_SHOP_PHONE, shop.phone);
                    jsonObject.put(Constants.KEY_SHOP_CATEGORY, shop.category);
                    jsonObject.put(Constants.KEY_SHOP_SUB_CATEGORY, shop.subCategory);
                    jsonObject.put(Constants.KEY_EXPIRE_TIME, shop.expireTime);
                    jsonObject.put(Constants.KEY_TYPE, shop.type);
                    jsonObject.put(Constants.KEY_UPDATE_TIME, shop.updateTime);
                    if (!TextUtils.isEmpty(shop.rating)) {
                        jsonObject.put(Constants.KEY_SHOP_RATING, shop.rating);
                    }
                    if (!TextUtils.isEmpty(shop.price)) {
                        jsonObject.put(Constants.KEY_SHOP_PRICE, shop.price);
                    }
                    if (!TextUtils.isEmpty(shop.detail)) {
                        jsonObject.put(Constants.KEY_SHOP_DETAIL, shop.detail);
                    }
                    jsonObject.put(Constants.KEY_POI_ID, shop.shopId);
                    jsonObject.put(Constants.KEY_SHOP_STATUS, shop.status);
                    jsonObject.put(Constants.KEY_SHOP_LATITUDE, shop.latitude);
                    jsonObject.put(Constants.KEY_SHOP_LONGITUDE, shop.longitude);
                    if (!TextUtils.isEmpty(shop.locationWgs84)) {
                        jsonObject.put("locationWGS84", shop.locationWgs84);
                    }
                    if (!TextUtils.isEmpty(shop.locationGcj02)) {
                        jsonObject.put("locationGCJ02", shop.locationGcj02);
                    }
                    if (!TextUtils.isEmpty(shop.locationBd09)) {
                        jsonObject.put("locationBD09", shop.locationBd09);
                    }
                    jsonObject.put(Constants.KEY_SCORE, shop.score);
                    jsonObject.put(Constants.KEY_COUNT, shop.count);
                    jsonObject.put(Constants.KEY_SOURCE, shop.source);
                    // toIntArray returns null for a missing or empty list, so categoryIds is then
                    // left out of the object.
                    jsonObject.put(Constants.KEY_CATEGORY_IDS, toIntArray(shop.categoryIds));
                    jsonObject.put(Constants.KEY_DISTANCE, shop.distance);

                    // The flag is sent as the number 1 or 0, not as a boolean.
                    if (requestNetwork) {
                        jsonObject.put("requestNetwork", 1);
                    } else {
                        jsonObject.put("requestNetwork", 0);
                    }

                    // Only full mode writes the remark, cache time, connected flag, identities,
                    // tags, event names, boundaries, nearby ids and config. Shops written in light
                    // mode therefore come back from parseShop with those fields at their empty
                    // defaults.
                    if (!lightMode) {
                        jsonObject.put(Constants.KEY_REMARK, shop.remark);
                        jsonObject.put(Constants.KEY_CACHE_TIME, shop.cacheTime);
                        jsonObject.put(Constants.KEY_CONNECTED, shop.connected);
                        // Each to helper returns null for null or empty input, and put then leaves
                        // the key out, so empty collections never appear as empty arrays.
                        jsonObject.put(Constants.KEY_WIFI_IDENTITIES, toIdentityArray(shop.wifiIdentities));
                        jsonObject.put(Constants.KEY_WIFI_TAGS, toTagArray(shop.wifiTags));
                        jsonObject.put(Constants.KEY_EVENT_NAMES, toLabelArray(shop.eventList));
                        jsonObject.put("boundaryData", toBoundaryArray(shop.boundaries));
                        jsonObject.put(Constants.KEY_NEAR_BSSIDS, toKeyArray(shop.nearBssids));
                        // The config object mirrors readApConfig field for field. Writing and
                        // reading it therefore round-trips every flag and the check interval.
                        ApConfig c = shop.apConfig;
                        if (c != null) {
                            JSONObject conf = new JSONObject();
                            conf.put(Constants.KEY_PARSE_CATEGORY, c.parseCategory);
                            conf.put(Constants.KEY_NOTIFY_ENABLED, c.notifyEnabled);
                            conf.put(Constants.KEY_POPUP_ENABLED, c.popupEnabled);
                            conf.put(Constants.KEY_VOICE_ENABLED, c.voiceEnabled);
                            conf.put(Constants.KEY_VIBRATE_ENABLED, c.vibrateEnabled);
                            conf.put(Constants.KEY_AUTO_CONNECT, c.autoConnect);
                            conf.put(Constants.KEY_DISPLAY_ENABLED, c.displayEnabled);
                            conf.put(Constants.KEY_RECOMMEND_ENABLED, c.recommendEnabled);
                            conf.put(Constants.KEY_SOUND_ENABLED, c.soundEnabled);
                            conf.put(Constants.KEY_FLOAT_ENABLED, c.floatEnabled);
                            conf.put(Constants.KEY_COUPON_ENABLED, c.couponEnabled);
                            conf.put(Constants.KEY_REPORT_ENABLED, c.reportEnabled);
                            conf.put(Constants.KEY_CACHE_ENABLED, c.cacheEnabled);
                            conf.put(Constants.KEY_CHECK_INTERVAL, c.checkInterval);
                            jsonObject.put(Constants.KEY_AP_CONFIG, conf);
                        }
                    }
                    SdkLog.logResourceFormatted(R.string.geek_sdk_log_812, new Object[]{shop.name});
                    List<WifiNetwork> networks = shop.networks;
                    // Networks are written only when none of the listed channel constants is
                    // "open". The same gate, with CHANNEL_NO_GOODS added, guards the product list
                    // below.
                    if (networks != null && !"open".equals(Constants.CHANNEL_LITE) && !"open".equals(Constants.CHANNEL_MINI)
                            && !"open".equals(Constants.CHANNEL_BASIC) && !"open".equals(Constants.CHANNEL_PLAIN)
                            && !"open".equals(Constants.CHANNEL_SIMPLE) && !"open".equals(Constants.CHANNEL_CATEGORY)
                            && !"open".equals(Constants.CHANNEL_LOCAL) && !"open".equals(Constants.CHANNEL_OFFLINE)
                            && !"open".equals(Constants.CHANNEL_EMBEDDED) && !"open".equals(Constants.CHANNEL_PARTNER)
                            && !"open".equals(Constants.CHANNEL_CUSTOM)) {
                        int networkCount = networks.size();
                        if (networkCount > 0) {
                            JSONArray networkArray = new JSONArray();
                            for (int i = 0; i < networkCount; i++) {
                                JSONObject networkObject = new JSONObject();
                                WifiNetwork network = networks.get(i);
                                if (network != null) {
                                    // capabilities is sent under the capabilities name. The
                                    // network level, turned into text, is the icon lookup key, and
                                    // pic starts as the network's country value.
                                    String encrypt = network.capabilities;
                                    String country = String.valueOf(network.level);
                                    String pic = network.country;
                                    // 没有图片时按配置补全图标地址
                                    if (TextUtils.isEmpty(pic) && !TextUtils.isEmpty(country) && country.matches("")) {
                                        // When the lookup applies, a name found in the icon config
                                        // under the level text replaces pic with ICON_URL_PREFIX
                                        // plus that name. A missing config or no match keeps the
                                        // original value.
                                        IconConfigCache.getInstance();
                                        JSONObject icConf = IconConfigCache.getIconConfig();
                                        if (icConf != null) {
                                            String namePic = icConf.optString(country);
                                            if (!TextUtils.isEmpty(namePic)) {
                                                pic = Constants.ICON_URL_PREFIX + namePic;
                                            }
                                        }
                                    }
                                    networkObject.put(Constants.KEY_NETWORK_SSID, network.ssid);
                                    networkObject.put(Constants.KEY_NETWORK_BSSID, network.bssid);
                                    networkObject.put(Constants.KEY_NETWORK_SECURITY, network.securityType);
                                    // The operator is sent with FIELD_SEPARATOR and the device id
                                    // appended, so "op" becomes "op" followed by the separator and
                                    // the id. parseShop strips exactly that suffix when reading it
                                    // back.
                                    String salt = network.operator + Constants.FIELD_SEPARATOR + DeviceInfo.getDeviceId();
                                    networkObject.put(Constants.KEY_NETWORK_OPERATOR, salt);
                                    networkObject.put(Constants.KEY_NETWORK_CAPABILITIES, encrypt);
                                    networkObject.put(Constants.KEY_NETWORK_COUNTRY, pic);
                                    networkArray.put(networkObject);
                                }
                            }
                            jsonObject.put(Constants.KEY_NETWORKS, networkArray);
                        }
                    }
                    List<WifiSnapshot> recommendShops = shop.recommendShops;
                    if (recommendShops != null && recommendShops.size() > 0) {
                        JSONArray recommendArray = new JSONArray();
                        // The WifiSnapshot fields are written under the names parseShop reads them
                        // from: ssid as the poi id, bssid as the shop name, level as the score and
                        // capabilities as the source.
                        for (WifiSnapshot hit : recommendShops) {
                            String shopId = hit.ssid;
                            String shopName = hit.bssid;
                            int score = hit.level;
                            String count = hit.capabilities;
                            JSONObject hitObject = new JSONObject();
                            hitObject.put(Constants.KEY_POI_ID, shopId);
                            hitObject.put(Constants.KEY_SHOP_NAME, shopName);
                            hitObject.put(Constants.KEY_SCORE, score);
                            hitObject.put(Constants.KEY_SOURCE, count);
                            recommendArray.put(hitObject);
                        }
                        jsonObject.put("recommendShop", recommendArray);
                    }

                    // Zero tags are dropped, so [3, 0, 7] is written as [3, 7]. A list holding
                    // only zeros still produces an empty tagList array, because the array is
                    // attached whenever the list has entries.
                    List<Integer> tags = shop.tagList;
                    if (tags != null) {
                        int tagCount = tags.size();
                        if (tagCount > 0) {
                            JSONArray tagArray = new JSONArray();
                            for (int i = 0; i < tagCount; i++) {
                                int tag = tags.get(i);
                                if (tag != 0) {
                                    tagArray.put(tag);
                                }
                            }
                            jsonObject.put("tagList", tagArray);
                        }
                    }

                    List<PoiRecord> productList = shop.products;
                    if (productList != null && !"open".equals(Constants.CHANNEL_LITE) && !"open".equals(Constants.CHANNEL_MINI)
                            && !"open".equals(Constants.CHANNEL_BASIC) && !"open".equals(Constants.CHANNEL_NO_GOODS) && !"open".equals(Constants.CHANNEL_PLAIN)
                            && !"open".equals(Constants.CHANNEL_SIMPLE) && !"open".equals(Constants.CHANNEL_CATEGORY) && !"open".equals(Constants.CHANNEL_LOCAL)
                            && !"open".equals(Constants.CHANNEL_OFFLINE) && !"open".equals(Constants.CHANNEL_EMBEDDED) && !"open".equals(Constants.CHANNEL_PARTNER)
                            && !"open".equals(Constants.CHANNEL_CUSTOM)) {
                        int productCount = productList.size();
                        if (productCount > 0) {
                            JSONArray productArray = new JSONArray();
                            for (int i = 0; i < productCount; i++) {
                                JSONObject menuObject = new JSONObject();
                                PoiRecord menuItem = productList.get(i);
                                if (menuItem != null) {
                                    menuObject.put(Constants.KEY_GOODS_NAME, menuItem.name);
                                    menuObject.put(Constants.KEY_GOODS_CODE, menuItem.code);
                                    menuObject.put(Constants.KEY_GOODS_URL, menuItem.url);
                                    menuObject.put(Constants.KEY_GOODS_COUNT, menuItem.count);
                                    menuObject.put(Constants.KEY_GOODS_IMAGE, menuItem.image);
                                    productArray.put(menuObject);
                                }
                            }
                            jsonObject.put(Constants.KEY_GOODS_LIST, productArray);
                        }
                    }

                    // Near POIs are written with id, name and level under the same names parseShop
                    // reads. Null entries are skipped, so the written array can be shorter than
                    // the list.
                    List<NearPoi> pois = shop.nearPois;
                    if (pois != null) {
                        int poiCount = pois.size();
                        if (poiCount > 0) {
                            JSONArray poiArray = new JSONArray();
                            for (int i = 0; i < poiCount; i++) {
                                JSONObject poiObject = new JSONObject();
                                NearPoi poi = pois.get(i);
                                if (poi != null) {
                                    poiObject.put(Constants.KEY_POI_ID, poi.poiId);
                                    poiObject.put(Constants.KEY_SHOP_NAME, poi.poiName);
                                    poiObject.put(Constants.KEY_NEAR_POI_LEVEL, poi.wifiLevel);
                                    poiArray.put(poiObject);
                                }
                            }
                            jsonObject.put("nearPoiList", poiArray);
                        }
                    }

                    // Empty or null labels are dropped while copying, so ["a", ""] is written as
                    // ["a"].
                    List<String> regions = shop.labels;
                    if (regions != null && regions.size() > 0) {
                        int regionCount = regions.size();
                        if (regionCount > 0) {
                            JSONArray regionArray = new JSONArray();
                            for (int i = 0; i < regionCount; i++) {
                                String region = regions.get(i);
                                if (!TextUtils.isEmpty(region)) {
                                    regionArray.put(region);
                                }
                            }
                            jsonObject.put(Constants.KEY_LABELS, regionArray);
                        }
                    }

                    // Regions are written as objects with KEY_REGION_KEY and KEY_REGION_VALUE, the
                    // layout readRegions expects when parsing them back.
                    List<StringPair> region2s = shop.regions;
                    if (region2s != null && region2s.size() > 0) {
                        JSONArray region2Array = new JSONArray();
                        for (StringPair region2 : region2s) {
                            JSONObject region2Object = new JSONObject();
                            String key = region2.key;
                            String value = region2.value;
                            region2Object.put(Constants.KEY_REGION_KEY, key);
                            region2Object.put(Constants.KEY_REGION_VALUE, value);
                            region2Array.put(region2Object);
                        }
                        jsonObject.put(Constants.KEY_REGIONS, region2Array);
                    }

                    // A shop is added only after all its fields are set. A shop whose
                    // serialisation throws partway is therefore left out completely rather than
                    // added half-filled.
                    jsonArray.put(jsonObject);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * 解析单个POI的json数据
     */
    public static AccessPoint parseShop(JSONObject item) {
        // Returns null for null input. Unlike parseResponse, this method catches nothing, so a
        // non-object element inside one of the arrays makes the following read throw to the
        // caller.
        if (item != null) {
            AccessPoint shop = new AccessPoint();
            // Reads the key set that buildShopsJson writes, not the server names used by
            // parseResponse, so it matches JSON produced by buildShopsJson rather than the raw
            // query reply.
            shop.shopId = item.optString(Constants.KEY_POI_ID);
            shop.name = item.optString(Constants.KEY_SHOP_NAME);
            shop.phone = item.optString(Constants.KEY_SHOP_PHONE);
            shop.category = item.optString(Constants.KEY_SHOP_CATEGORY);
            shop.subCategory = item.optString(Constants.KEY_SHOP_SUB_CATEGORY);
            shop.path = item.optString(Constants.KEY_SHOP_PATH);
            shop.type = item.optString(Constants.KEY_TYPE);
            shop.updateTime = item.optLong(Constants.KEY_UPDATE_TIME);
            shop.image = item.optString(Constants.KEY_IMAGE);
            shop.expireTime = item.optLong(Constants.KEY_EXPIRE_TIME);
            shop.detail = item.optString(Constants.KEY_SHOP_DETAIL);
            shop.link = item.optString(Constants.KEY_SHOP_LINK);
            shop.quickappUrl = item.optString("quickappUrl");
            shop.longitude = item.optString(Constants.KEY_SHOP_LONGITUDE);
            shop.latitude = item.optString(Constants.KEY_SHOP_LATITUDE);
            shop.locationWgs84 = item.optString("locationWGS84");
            shop.locationGcj02 = item.optString("locationGCJ02");
            shop.locationBd09 = item.optString("locationBD09");
            shop.status = item.optInt(Constants.KEY_SHOP_STATUS);
            shop.cacheTime = item.optLong(Constants.KEY_CACHE_TIME);
            shop.address = item.optString(Constants.KEY_SHOP_ADDRESS);
            shop.remark = item.optString(Constants.KEY_REMARK);
            shop.rating = item.optString(Constants.KEY_SHOP_RATING);
            shop.price = item.optString(Constants.KEY_SHOP_PRICE);
            shop.connected = item.optBoolean(Constants.KEY_CONNECTED);
            shop.score = item.optInt(Constants.KEY_SCORE);
            shop.count = item.optInt(Constants.KEY_COUNT);
            shop.source = item.optString(Constants.KEY_SOURCE);
            shop.distance = item.optLong(Constants.KEY_DISTANCE);

            JSONArray networks = item.optJSONArray(Constants.KEY_NETWORKS);
            if (networks != null) {
                int count = networks.length();
                List<WifiNetwork> networkList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    WifiNetwork network = new WifiNetwork();
                    JSONObject networkObject = networks.optJSONObject(i);
                    network.ssid = networkObject.optString(Constants.KEY_NETWORK_SSID);
                    network.bssid = networkObject.optString(Constants.KEY_NETWORK_BSSID);
                    network.securityType = networkObject.optInt(Constants.KEY_NETWORK_SECURITY);
                    network.capabilities = networkObject.optString(Constants.KEY_NETWORK_CAPABILITIES);
                    network.country = networkObject.optString(Constants.KEY_NETWORK_COUNTRY);
                    // buildShopsJson appends the separator and device id; take them off again.
                    String operator = networkObject.optString(Constants.KEY_NETWORK_OPERATOR);
                    String salt = Constants.FIELD_SEPARATOR + DeviceInfo.getDeviceId();
                    // A value that does not end with the current separator and device id is kept
                    // unchanged.
                    network.operator = operator.endsWith(salt) ? operator.substring(0, operator.length() - salt.length()) : operator;
                    networkList.add(network);
                }
                shop.networks = networkList;
            }

            // Recommended shops are read back with the same field mapping that buildShopsJson used
            // to write them.
            JSONArray recommendShops = item.optJSONArray("recommendShop");
            if (recommendShops != null) {
                int recommendShopCount = recommendShops.length();
                List<WifiSnapshot> recommendShopList = new ArrayList<>();
                for (int j = 0; j < recommendShopCount; j++) {
                    WifiSnapshot hit = new WifiSnapshot();
                    JSONObject hitObject = recommendShops.optJSONObject(j);
                    hit.ssid = hitObject.optString(Constants.KEY_POI_ID);
                    hit.bssid = hitObject.optString("shopName");
                    hit.level = hitObject.optInt(Constants.KEY_SCORE);
                    hit.capabilities = hitObject.optString(Constants.KEY_SOURCE);
                    recommendShopList.add(hit);
                }
                shop.recommendShops = recommendShopList;
            }

            JSONArray menus = item.optJSONArray(Constants.KEY_GOODS_LIST);
            if (menus != null) {
                int menuCount = menus.length();
                List<PoiRecord> menuList = new ArrayList<>();
                for (int i = 0; i < menuCount; i++) {
                    PoiRecord menuItem = new PoiRecord();
                    JSONObject menuObject = menus.optJSONObject(i);
                    menuItem.name = menuObject.optString(Constants.KEY_GOODS_NAME);
                    menuItem.code = menuObject.optString(Constants.KEY_GOODS_CODE);
                    menuItem.count = menuObject.optInt(Constants.KEY_GOODS_COUNT);
                    menuItem.url = menuObject.optString(Constants.KEY_GOODS_URL);
                    menuItem.image = menuObject.optString(Constants.KEY_GOODS_IMAGE);
                    menuList.add(menuItem);
                }
                shop.products = menuList;
            }

            JSONArray nearPois = item.optJSONArray("nearPoiList");
            if (nearPois != null) {
                List<NearPoi> nearPoiList = new ArrayList<>();
                for (int i = 0; i < nearPois.length(); i++) {
                    NearPoi poi = new NearPoi();
                    JSONObject poiObject = nearPois.optJSONObject(i);
                    poi.poiId = poiObject.optString(Constants.KEY_POI_ID);
                    poi.poiName = poiObject.optString(Constants.KEY_SHOP_NAME);
                    poi.wifiLevel = poiObject.optInt(Constants.KEY_NEAR_POI_LEVEL);
                    nearPoiList.add(poi);
                }
                shop.nearPois = nearPoiList;
            }

            // labels keep their case while wifiTags are lowercased on read. eventList and
            // nearBssids come from readStringList and keep their case as well.
            shop.labels = readStrings(item, Constants.KEY_LABELS);
            shop.categoryIds = readCategoryIds(item, Constants.KEY_CATEGORY_IDS);
            shop.tagList = readTagIds(item, "tagList");
            shop.regions = readRegions(item, Constants.KEY_REGIONS);
            shop.wifiTags = readLowerCaseStrings(item, Constants.KEY_WIFI_TAGS);
            // Each identity is given this shop's id, which is why shopId is read at the very
            // start.
            shop.wifiIdentities = readWifiIdentities(item, shop.shopId);
            shop.eventList = readStringList(item, Constants.KEY_EVENT_NAMES);
            shop.nearBssids = readStringList(item, Constants.KEY_NEAR_BSSIDS);
            shop.boundaries = readBoundaries(item, boundaryKey);
            shop.apConfig = readApConfig(item);
            return shop;
        }
        return null;
    }

    /**
     * Returns null for null or empty input so the caller's put leaves the key out. It is used for
     * the event names.
     */
    private static JSONArray toLabelArray(List<String> tags) {
        if (tags != null && !tags.isEmpty()) {
            JSONArray labels = new JSONArray();
            for (String label : tags) {
                labels.put(label);
            }
            return labels;
        }
        return null;
    }

    /**
     * Same pattern as toLabelArray, used for nearBssids.
     */
    private static JSONArray toKeyArray(List<String> keys) {
        if (keys != null && !keys.isEmpty()) {
            JSONArray keyArray = new JSONArray();
            for (String key : keys) {
                keyArray.put(key);
            }
            return keyArray;
        }
        return null;
    }

    /**
     * Writes each polygon as an array of [longitude, latitude] pairs. Null points and points with
     * either coordinate exactly 0.0 are dropped. A polygon whose points are all dropped still adds
     * an empty array, while null or empty polygons add nothing.
     */
    private static JSONArray toBoundaryArray(List<List<LatLng>> boundaries) {
        try {
            if (boundaries != null && !boundaries.isEmpty()) {
                JSONArray array = new JSONArray();
                for (List<LatLng> latLngs : boundaries) {
                    if (latLngs != null && latLngs.size() > 0) {
                        JSONArray latLngArray = new JSONArray();
                        for (LatLng gps : latLngs) {
                            if (gps != null) {
                                JSONArray gpsArray = new JSONArray();
                                double longitude = gps.longitude;
                                double latitude = gps.latitude;
                                if (longitude != 0.0D && latitude != 0.0D) {
                                    gpsArray.put(longitude);
                                    gpsArray.put(latitude);
                                    latLngArray.put(gpsArray);
                                }
                            }
                        }
                        array.put(latLngArray);
                    }
                }
                return array;
            }
        } catch (JSONException ex) {
            // A JSONException, for example from a NaN or infinite coordinate that JSONArray.put
            // rejects, gives null for the whole boundary, so buildShopsJson leaves it out.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each identity becomes a two-element [ssid, bssid] array, the layout readWifiIdentities reads
     * back. The poi field is not written, because parseShop restores it from the shop id.
     */
    private static JSONArray toIdentityArray(List<WifiIdentity> informed) {
        if (informed != null && !informed.isEmpty()) {
            JSONArray informedArray = new JSONArray();
            for (WifiIdentity hit : informed) {
                JSONArray hitArray = new JSONArray();
                String ssid = hit.ssid;
                String bssid = hit.bssid;
                hitArray.put(ssid);
                hitArray.put(bssid);
                informedArray.put(hitArray);
            }
            return informedArray;
        }
        return null;
    }

    /**
     * Same pattern as toLabelArray, used for wifiTags.
     */
    private static JSONArray toTagArray(List<String> tags) {
        if (tags != null && !tags.isEmpty()) {
            JSONArray tagArray = new JSONArray();
            for (String tag : tags) {
                tagArray.put(tag);
            }
            return tagArray;
        }
        return null;
    }

    /**
     * Unboxes each id with intValue, so a null element throws NullPointerException, which
     * buildShopsJson's catch absorbs together with the rest of that shop.
     */
    private static JSONArray toIntArray(List<Integer> categories) {
        if (categories != null && !categories.isEmpty()) {
            JSONArray categoryArray = new JSONArray();
            for (Integer category : categories) {
                categoryArray.put(category.intValue());
            }
            return categoryArray;
        }
        return null;
    }

    /**
     * Result of parseResponse: code stays -1 and shops stays null unless a reply containing those
     * fields was parsed.
     */
    public static final class ShopResponse {

        public int code = -1;
        public String message;
        public List<AccessPoint> shops;

    }
}
