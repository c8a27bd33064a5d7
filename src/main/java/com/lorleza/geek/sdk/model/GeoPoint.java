/*
 * Holds one point in degrees and measures distances on a sphere. haversineDistance gives meters
 * between two longitude/latitude pairs. distanceToSegment uses three such distances as the sides
 * of a triangle to find this point's distance to the segment between two other points.
 */
package com.lorleza.geek.sdk.model;

/**
 * 地理位置信息
 */
public final class GeoPoint {
    private double lat;
    private double lng;

    /**
     * Takes longitude first and latitude second.
     */
    public GeoPoint(double lng, double lat) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * 计算当前点到两点连线的距离（米）
     */
    public final double distanceToSegment(GeoPoint point1, GeoPoint point2) {
        double dis0 = haversineDistance(this.lng, this.lat, point1.lng, point1.lat);
        double dis1 = haversineDistance(this.lng, this.lat, point2.lng, point2.lat);
        double dis2 = haversineDistance(point1.lng, point1.lat, point2.lng, point2.lat);
        // Equal endpoints leave no segment, only the point itself.
        if (dis2 == 0) {
            return dis0;
        }
        // Law of cosines gives the angle at point1; at 90 degrees or more the nearest point of the
        // segment is point1 itself.
        double a = (dis2 * dis2 + dis0 * dis0 - dis1 * dis1) / (2 * dis2 * dis0);
        double setada = Math.acos(a) * 180.0 / Math.PI;
        if (setada >= 90) {
            return dis0;
        }

        double b = (dis2 * dis2 + dis1 * dis1 - dis0 * dis0) / (2 * dis2 * dis1);
        double setadb = Math.acos(b) * 180.0 / Math.PI;
        if (setadb >= 90) {
            return dis1;
        }

        // Heron's formula gives the triangle area, and the height onto the segment is 2 * area /
        // base; sides 3, 4, 5 give area 6 and distance 2.4.
        double paramP = (dis0 + dis1 + dis2) / 2;
        double s = Math.sqrt(paramP * (paramP - dis0) * (paramP - dis1) * (paramP - dis2));
        return 2 * s / dis2;
    }

    private static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0D;
    }

    public static double haversineDistance(double lng1, double lat1, double lng2, double lat2) {
        double src_longitude = toRadians(lng1);
        double target_longitude = toRadians(lng2);
        double longitudeDiff = src_longitude - target_longitude;
        double latiDiff = toRadians(lat1) - toRadians(lat2);
        double h = Math.pow(Math.sin(longitudeDiff / 2.0D), 2.0D) + Math.cos(src_longitude) * Math.cos(target_longitude) * Math.pow(Math.sin(latiDiff / 2.0D), 2.0D);
        // Math.abs keeps the square root argument non-negative.
        double var = Math.asin(Math.sqrt(Math.abs(h)));
        // Equatorial radius in kilometers, scaled by 1000 so the result is in meters.
        double earthRadiusKm = 6378.137D;
        return var * 2.0D * earthRadiusKm * 1000.0D;
    }
}
