/*
 * Plain holder for one place record: id, name, address, category, type, source, code, count, link,
 * image and description.
 */
package com.lorleza.geek.sdk.model;

public final class PoiRecord {
    public String poiId;
    public String name;
    public String address;
    public String category;
    public int type;
    public String source;
    public String code;
    public int count;
    public String url;
    public String image;
    public String description;
}
