// Stand-in for the Baidu map SDK's overlay base (not served): remove() takes it off its map.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;
    int zIndex;

    public int getZIndex() { return zIndex; }

    public void remove() {
        if (map != null) map.overlays.remove(this);
        map = null;
    }
}
