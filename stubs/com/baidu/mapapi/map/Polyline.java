// Stand-in for the Baidu map SDK's polyline overlay (not served): a plain value holder.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

public class Polyline extends Overlay {
    private final PolylineOptions o;

    Polyline(PolylineOptions o) { this.o = o; }

    public List<LatLng> getPoints() { return o.points; }

    public int getWidth() { return o.width; }

    public int getColor() { return o.color; }

    public boolean isDottedLine() { return o.dottedLine; }

    public BitmapDescriptor getCustomTexture() { return o.customTexture; }
}
