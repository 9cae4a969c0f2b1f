// Stand-in for the Baidu map SDK's coordinate converter (not served): WGS84 -> GCJ02 -> BD09 with the
// public approximation formulas; the output is in the coordinate type set on SDKInitializer.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Places;

/**
 * Converts locally with the well-known closed-form WGS84-to-GCJ02 and GCJ02-to-BD09 formulas, so
 * results are approximations; a GPS point that Places.covers rejects skips the GCJ02 shift and is
 * returned unshifted.
 */
public class CoordinateConverter {
    public enum CoordType { GPS, COMMON }

    private CoordType from = CoordType.GPS;
    private LatLng coord;

    public CoordinateConverter from(CoordType type) { from = type; return this; }

    public CoordinateConverter coord(LatLng p) { coord = p; return this; }

    public LatLng convert() {
        if (coord == null) return null;
        LatLng p = from == CoordType.GPS ? wgsToGcj(coord) : coord;
        return SDKInitializer.getCoordType() == com.baidu.mapapi.CoordType.GCJ02 ? p : gcjToBd(p);
    }

    private static LatLng wgsToGcj(LatLng p) {
        if (!Places.covers(p)) return p;
        double lat = p.latitude, lon = p.longitude;
        double a = 6378245.0, ee = 0.00669342162296594323, x = lon - 105, y = lat - 35;
        double common = (20 * sin(6 * x) + 20 * sin(2 * x)) * 2 / 3;
        double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + common
                + (20 * sin(y) + 40 * sin(y / 3)) * 2 / 3 + (160 * sin(y / 12) + 320 * sin(y / 30)) * 2 / 3;
        double dLon = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + common
                + (20 * sin(x) + 40 * sin(x / 3)) * 2 / 3 + (150 * sin(x / 12) + 300 * sin(x / 30)) * 2 / 3;
        double rad = Math.toRadians(lat), magic = 1 - ee * Math.sin(rad) * Math.sin(rad), sq = Math.sqrt(magic);
        dLat = dLat * 180 / (a * (1 - ee) / (magic * sq) * Math.PI);
        dLon = dLon * 180 / (a / sq * Math.cos(rad) * Math.PI);
        return new LatLng(lat + dLat, lon + dLon);
    }

    private static double sin(double v) { return Math.sin(v * Math.PI); }

    private static LatLng gcjToBd(LatLng p) {
        double xPi = Math.PI * 3000.0 / 180.0, x = p.longitude, y = p.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
        double t = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
        return new LatLng(z * Math.sin(t) + 0.006, z * Math.cos(t) + 0.0065);
    }
}
