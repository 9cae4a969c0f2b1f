// Stand-in for the Baidu map SDK's marker overlay (not served): a plain value holder.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private volatile LatLng position;
    private volatile float rotate;
    private final BitmapDescriptor icon;
    private final boolean flat;
    private final int yOffset;

    Marker(MarkerOptions o) {
        position = o.position;
        rotate = o.rotate;
        icon = o.icon;
        flat = o.flat;
        yOffset = o.yOffset;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng p) { position = p; }

    /**
     * Moves only the position, since this stub keeps no info window to move along with it.
     */
    public void setPositionWithInfoWindow(LatLng p) { position = p; }

    public float getRotate() { return rotate; }

    public void setRotate(float r) { rotate = r; }

    public BitmapDescriptor getIcon() { return icon; }

    public boolean isFlat() { return flat; }

    public int getYOffset() { return yOffset; }
}
