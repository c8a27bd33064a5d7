/*
 * Plain data holder for one shop, filled and read elsewhere through public fields; equals and
 * hashCode are its only behaviour.
 */
package com.lorleza.geek.sdk.model;

import java.util.List;

/**
 * A shop (POI) with its scene data. Equality and hash use shopId only.
 */
public final class AccessPoint {
    public String shopId;
    public String name;
    public String address;
    public String phone;
    public String category;
    public String subCategory;
    public String path;
    public String type;
    public String image;
    public String rating;
    public String price;
    public String detail;
    public String link;
    public String quickappUrl;
    public String weixin;
    public String qrCode;
    /**
     * Coordinates are kept as text, unlike the numeric distance and time fields below.
     */
    public String longitude;
    public String latitude;
    public String locationWgs84;
    public String locationGcj02;
    public String locationBd09;
    public String source;
    public String remark;
    public long updateTime;
    public long expireTime;
    public long cacheTime;
    public long distance;
    public int level;
    public int status;
    public int score;
    public int count;
    public int priority;
    public int state;
    public int categoryId;
    public boolean connected;
    public boolean geoCheckEnabled;
    public List<WifiNetwork> networks;
    public List<WifiSnapshot> recommendShops;
    public List<PoiRecord> products;
    public List<NearPoi> nearPois;
    public List<String> wifiTags;
    public List<String> eventList;
    public List<String> labels;
    public List<String> nearBssids;
    public List<String> cellCodes;
    public List<String> beaconRules;
    public List<String> wifiRules;
    public List<String> cellRules;
    public List<String> gpsRules;
    public List<Integer> categoryIds;
    public List<Integer> tagList;
    public List<List<LatLng>> boundaries;
    public List<StringPair> regions;
    public List<WifiIdentity> wifiIdentities;
    public List<ScanSample> baseSamples;
    public List<ScanSample> wifiSamples;
    public ApConfig apConfig;

    /**
     * Every field but shopId is ignored, lists included, and two points whose shopId are both null
     * count as equal, so a set keeps at most one of them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AccessPoint other = (AccessPoint) obj;
        return shopId != null ? shopId.equals(other.shopId) : other.shopId == null;
    }

    /**
     * Consistent with equals: a null shopId hashes to 0. Changing shopId while the object sits in
     * a hash set or serves as a map key makes it unreachable there.
     */
    @Override
    public int hashCode() {
        return shopId != null ? shopId.hashCode() : 0;
    }
}
