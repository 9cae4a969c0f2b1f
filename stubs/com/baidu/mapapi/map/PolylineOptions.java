// Stand-in for the Baidu map SDK's polyline options (not served): a plain value holder.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

/**
 * Setters chain; the Polyline from create keeps this object, so later setter calls change what it
 * reports.
 */
public class PolylineOptions extends OverlayOptions {
    List<LatLng> points;
    int width = 5, color = 0xff000000;
    boolean dottedLine;
    BitmapDescriptor customTexture;

    public PolylineOptions points(List<LatLng> p) { points = p; return this; }

    public PolylineOptions width(int w) { width = w; return this; }

    public PolylineOptions color(int c) { color = c; return this; }

    public PolylineOptions dottedLine(boolean b) { dottedLine = b; return this; }

    public PolylineOptions customTexture(BitmapDescriptor d) { customTexture = d; return this; }

    public List<LatLng> getPoints() { return points; }

    public int getWidth() { return width; }

    public int getColor() { return color; }

    public boolean isDottedLine() { return dottedLine; }

    public BitmapDescriptor getCustomTexture() { return customTexture; }

    @Override Overlay create() { return new Polyline(this); }
}
