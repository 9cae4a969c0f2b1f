// Stand-in for the Baidu map SDK's camera change (not served): a partial status or bounds to fit.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    final MapStatus status;
    final LatLngBounds bounds;
    final int width, height;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds, int width, int height) {
        this.status = status;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    MapStatus apply(MapStatus cur) {
        if (bounds == null) {
            return new MapStatus(status.target != null ? status.target : cur.target,
                    status.targetScreen != null ? status.targetScreen : cur.targetScreen,
                    Float.isNaN(status.zoom) ? cur.zoom : status.zoom, null);
        }
        // Zoom at which the bounds fit width x height pixels (256 px tiles, 2^zoom tiles per 360 degrees).
        double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        float zoom = cur.zoom;
        if (width > 0 && height > 0 && (lonSpan > 0 || latSpan > 0)) {
            double z = Math.min(log2(width * 360.0 / 256 / lonSpan), log2(height * 180.0 / 256 / latSpan));
            zoom = (float) Math.max(4, Math.min(21, z));
        }
        return new MapStatus(bounds.getCenter(), cur.targetScreen, zoom, null);
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }
}
