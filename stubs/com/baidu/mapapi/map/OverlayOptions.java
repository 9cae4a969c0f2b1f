// Stand-in for the Baidu map SDK's overlay options base (not served).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    int zIndex;

    abstract Overlay create();

    Overlay build(BaiduMap map) {
        Overlay o = create();
        o.map = map;
        o.zIndex = zIndex;
        return o;
    }
}
