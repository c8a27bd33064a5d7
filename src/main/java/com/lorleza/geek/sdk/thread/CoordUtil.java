/*
 * Converts points between three map coordinate systems without keeping any state. wgs84ToGcj02 and
 * gcj02ToWgs84 add or subtract the same offset, which offset computes from a fixed polynomial and
 * sine series. BD-09 reaches WGS-84 by first undoing its own shift and rotation into GCJ-02, then
 * taking the GCJ-02 to WGS-84 step.
 */
package com.lorleza.geek.sdk.thread;

/**
 * Conversions between WGS-84, GCJ-02 and BD-09. Every method takes (lon, lat) and returns
 * {lon, lat}. Points outside China are left as they are by the GCJ-02 offset.
 */
public final class CoordUtil {
    /**
     * Scales degrees for the small radius and angle corrections in bd09ToGcj02.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    /**
     * A and EE are the ellipsoid constants with which offset turns its raw series into degrees at
     * the given latitude.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static double[] wgs84ToGcj02(double lon, double lat) {
        if (outOfChina(lon, lat)) {
            return new double[]{lon, lat};
        }
        double[] d = offset(lon, lat);
        return new double[]{lon + d[0], lat + d[1]};
    }

    /**
     * This is a one-step inverse: the offset is taken at the given GCJ-02 point, not at the
     * unknown WGS-84 one, so a round trip through wgs84ToGcj02 lands close to the start but not
     * exactly on it.
     */
    public static double[] gcj02ToWgs84(double lon, double lat) {
        if (outOfChina(lon, lat)) {
            return new double[]{lon, lat};
        }
        double[] d = offset(lon, lat);
        return new double[]{lon - d[0], lat - d[1]};
    }

    public static double[] bd09ToGcj02(double lon, double lat) {
        // Removes the fixed BD-09 shift; the next two steps shrink the radius and turn the angle
        // slightly before going back to x and y.
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.cos(theta), z * Math.sin(theta)};
    }

    public static double[] bd09ToWgs84(double lon, double lat) {
        double[] gcj = bd09ToGcj02(lon, lat);
        return gcj02ToWgs84(gcj[0], gcj[1]);
    }

    /**
     * Stored fences are in GCJ-02, so a GCJ-02 point needs no conversion.
     */
    public static double[] convertGcj02(double lon, double lat) {
        // Returns a new array on each call, so callers may change it.
        return new double[]{lon, lat};
    }

    /**
     * This is a rough bounding box, not a border, so points in neighbouring countries that fall
     * inside it still get the offset.
     */
    private static boolean outOfChina(double lon, double lat) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * x and y are measured in degrees from 105°E, 35°N; the series values are then scaled by the
     * local curvature, with dLon also divided by cos(lat).
     */
    private static double[] offset(double lon, double lat) {
        double x = lon - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLon, dLat};
    }
}
