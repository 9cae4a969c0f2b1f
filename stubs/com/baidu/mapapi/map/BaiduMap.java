// Stand-in for the Baidu map SDK's map controller (not served): keeps overlays, status, location
// data and flags in memory; status updates notify the status-change listener synchronously.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final View view;
    final List<Overlay> overlays = new ArrayList<>();
    private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), null, 12f, null);
    private OnMapStatusChangeListener listener;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled, trafficEnabled;

    BaiduMap(View view) { this.view = view; }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) { listener = l; }

    public MapStatus getMapStatus() {
        int w = view.getWidth(), h = view.getHeight();
        Point screen = status.targetScreen != null ? status.targetScreen : new Point(w / 2, h / 2);
        return new MapStatus(status.target, screen, status.zoom, new Rect(0, 0, w, h));
    }

    public void setMapStatus(MapStatusUpdate update) {
        MapStatus old = getMapStatus();
        status = update.apply(status);
        MapStatus now = getMapStatus();
        if (listener != null) {
            listener.onMapStatusChangeStart(old);
            listener.onMapStatusChange(now);
            listener.onMapStatusChangeFinish(now);
        }
    }

    /**
     * Applies the update at once and calls the listener synchronously, while the SDK animates the
     * camera over time.
     */
    public void animateMapStatus(MapStatusUpdate update) { setMapStatus(update); }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.build(this);
        overlays.add(o);
        return o;
    }

    public List<Overlay> addOverlays(List<? extends OverlayOptions> options) {
        List<Overlay> added = new ArrayList<>();
        for (OverlayOptions o : options) added.add(addOverlay(o));
        return added;
    }

    public List<Overlay> getOverlays() { return new ArrayList<>(overlays); }

    public void clear() { overlays.clear(); }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public boolean isTrafficEnabled() { return trafficEnabled; }

    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }

    public MyLocationData getLocationData() { return locationData; }

    public void setMyLocationData(MyLocationData data) { locationData = data; }

    public MyLocationConfiguration getLocationConfiguration() { return locationConfiguration; }

    public void setMyLocationConfiguration(MyLocationConfiguration c) { locationConfiguration = c; }
}
