package com.lorleza.geek.sdk.model;

public final class PoiRecord {
    public String poiId;
    public String name;
    public String address;
    public String category;
    public int type;
    public String source;
}
