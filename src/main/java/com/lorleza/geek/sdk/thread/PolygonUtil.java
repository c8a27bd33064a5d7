/*
 * Geometry helpers for geofences given as lists of LatLng rings. containsPoint reports whether a
 * point lies in any ring, by casting a ray east along the point's latitude; touching a vertex or
 * an edge counts as inside. The distance methods measure from a point to every edge of a ring,
 * including the closing edge, through GeoPoint.distanceToSegment and keep the smallest. Non-finite
 * input gives -1.
 */
package com.lorleza.geek.sdk.thread;

import com.lorleza.geek.sdk.model.GeoPoint;
import com.lorleza.geek.sdk.model.LatLng;

import java.util.List;

public final class PolygonUtil {

    /**
     * Rings are tested separately and the first one containing the point returns true, so a ring
     * inside another is not treated as a hole.
     */
    public static boolean containsPoint(LatLng latLng, List<List<LatLng>> list) {
        if (list == null || list.size() == 0) {
            return false;
        }
        for (List<LatLng> ring : list) {
            boolean inside = false;
            if (ring != null && !ring.isEmpty()) {
                // 射线法：统计经过该点纬度的边在其经度以东的交点数
                int previous = ring.size() - 1;
                boolean crossed = false;
                int i = 0;
                while (true) {
                    if (i >= ring.size()) {
                        inside = crossed;
                        break;
                    }
                    // A point equal to either endpoint of the current edge counts as inside.
                    if ((latLng.longitude == ring.get(i).longitude && latLng.latitude == ring.get(i).latitude) || (latLng.longitude == ring.get(previous).longitude && latLng.latitude == ring.get(previous).latitude)) {
                        inside = true;
                        break;
                    }
                    // An edge is used only if it straddles the point's latitude, compared
                    // half-open so a vertex on that latitude is counted once, and if at least one
                    // of its ends lies at or east of the point.
                    if ((!(ring.get(i).longitude < latLng.longitude) || !(ring.get(previous).longitude < latLng.longitude))
                            && ((ring.get(i).latitude < latLng.latitude && ring.get(previous).latitude >= latLng.latitude)
                            || (ring.get(i).latitude >= latLng.latitude && ring.get(previous).latitude < latLng.latitude))) {
                        // Interpolates the longitude where the edge meets the point's latitude;
                        // the straddle test guarantees the two latitudes differ, so the divisor is
                        // not zero. For example, the edge from (lat 0, lon 2) to (lat 10, lon 4)
                        // at latitude 5 gives 2 + 5 * 2 / 10 = 3.
                        double crossLongitude = ring.get(i).longitude + (latLng.latitude - ring.get(i).latitude) * (ring.get(previous).longitude - ring.get(i).longitude) / (ring.get(previous).latitude - ring.get(i).latitude);
                        // A crossing exactly at the point means the point is on the edge, which
                        // counts as inside.
                        if (crossLongitude == latLng.longitude) {
                            inside = true;
                            break;
                        }
                        // Each crossing east of the point flips the parity, so an odd count means
                        // inside.
                        if (crossLongitude > latLng.longitude) {
                            crossed = !crossed;
                        }
                    }
                    previous = i;
                    i++;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts at 99999 and keeps the smallest result across polygons, so a null or empty list
     * returns 99999.
     */
    public static float minDistanceToPolygons(double latitude, double longitude, List<List<LatLng>> list) {
        float minDistance = 99999.0f;
        if (list == null || list.size() == 0) {
            return minDistance;
        }
        for (List<LatLng> polygon : list) {
            float distanceToPolygon = distanceToPolygon(latitude, longitude, polygon);
            if (distanceToPolygon < minDistance) {
                minDistance = distanceToPolygon;
            }
        }
        return minDistance;
    }

    private static boolean isFiniteValue(double d) {
        return !(Double.isInfinite(d) || Double.isNaN(d));
    }

    private static boolean isValidPoint(LatLng latLng) {
        return areFiniteCoordinates(latLng.latitude, latLng.longitude);
    }

    private static boolean areFiniteCoordinates(double latitude, double longitude) {
        return isFiniteValue(latitude) && isFiniteValue(longitude);
    }

    /**
     * Returns -1 for a non-finite query point, a non-finite vertex, or any thrown error such as a
     * null list; an empty list leaves the -1 starting value.
     */
    public static float distanceToPolygon(double latitude, double longitude, List<LatLng> list) {
        double minDistance;
        try {
            if (!areFiniteCoordinates(latitude, longitude)) {
                return -1.0f;
            }
            minDistance = -1.0d;
            GeoPoint geoPoint = new GeoPoint(latitude, longitude);
            int size = list.size();
            for (int i = 0; i < size; i++) {
                LatLng latLng = list.get(i);
                // The index wraps to 0 on the last vertex so the ring closes.
                LatLng nextLatLng = list.get(i == size - 1 ? 0 : i + 1);
                if (!isValidPoint(latLng) || !isValidPoint(nextLatLng)) {
                    return -1.0f;
                }
                double distanceToSegment = geoPoint.distanceToSegment(new GeoPoint(latLng.latitude, latLng.longitude), new GeoPoint(nextLatLng.latitude, nextLatLng.longitude));
                if (i == 0) {
                    minDistance = distanceToSegment;
                }
                if (distanceToSegment < minDistance) {
                    minDistance = distanceToSegment;
                }
            }
        } catch (Throwable th) {
            return -1.0f;
        }
        return (float) minDistance + 0.0f;
    }
}
