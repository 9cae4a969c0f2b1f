// Stand-in for the Baidu map SDK's camera state (not served). Builder fields left unset (null / NaN)
// keep the current value when the status is applied.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.Rect;
import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    public final LatLng target;
    public final Point targetScreen;
    public final float zoom;
    public final Rect winRound;

    MapStatus(LatLng target, Point targetScreen, float zoom, Rect winRound) {
        this.target = target;
        this.targetScreen = targetScreen;
        this.zoom = zoom;
        this.winRound = winRound;
    }

    public static class Builder {
        private LatLng target;
        private Point targetScreen;
        private float zoom = Float.NaN;

        public Builder target(LatLng p) { target = p; return this; }

        public Builder targetScreen(Point p) { targetScreen = p; return this; }

        public Builder zoom(float z) { zoom = z; return this; }

        public MapStatus build() { return new MapStatus(target, targetScreen, zoom, null); }
    }
}
