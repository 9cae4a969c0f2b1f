// Stand-in for the Baidu map SDK's marker options (not served): a plain value holder.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Setters store their argument and return this for chaining, getters read it back, and create
 * hands these options to a new Marker.
 */
public class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean perspective = true, flat;
    float anchorX = 0.5f, anchorY = 1f, rotate;
    int yOffset;

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }

    public MarkerOptions perspective(boolean b) { perspective = b; return this; }

    public MarkerOptions flat(boolean b) { flat = b; return this; }

    public MarkerOptions anchor(float x, float y) { anchorX = x; anchorY = y; return this; }

    public MarkerOptions rotate(float r) { rotate = r; return this; }

    public MarkerOptions yOffset(int y) { yOffset = y; return this; }

    public MarkerOptions zIndex(int z) { zIndex = z; return this; }

    public LatLng getPosition() { return position; }

    public BitmapDescriptor getIcon() { return icon; }

    public boolean isPerspective() { return perspective; }

    public boolean isFlat() { return flat; }

    public float getAnchorX() { return anchorX; }

    public float getAnchorY() { return anchorY; }

    public float getRotate() { return rotate; }

    public int getYOffset() { return yOffset; }

    public int getZIndex() { return zIndex; }

    @Override Overlay create() { return new Marker(this); }
}
