// Stand-in for HMS Core's fused location client (not served): fixes from Android's LocationManager (GPS for high accuracy, else network).
package com.huawei.hms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.huawei.hmf.tasks.Task;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fixes come from a single Android LocationManager provider, GPS when HIGH_ACCURACY is asked and
 * enabled, otherwise network, falling back to the other one when the first is off, while HMS
 * Core's fused client combines satellite, Wi-Fi and cell sources.
 */
public class FusedLocationProviderClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fails with SecurityException without location permission, IllegalStateException with both providers off. */
    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (request == null || callback == null) return Task.forException(new IllegalArgumentException("request and callback are required"));
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Task.forException(new SecurityException("location permission is not granted"));
        }
        boolean gpsFirst = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        String first = gpsFirst ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = gpsFirst ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        String provider = locationManager.isProviderEnabled(first) ? first : locationManager.isProviderEnabled(second) ? second : null;
        if (provider == null) return Task.forException(new IllegalStateException("location services are disabled"));
        removeLocationUpdates(callback);
        int[] left = {request.getNumUpdates()};
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (--left[0] <= 0) removeLocationUpdates(callback);
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
            @Override public void onStatusChanged(String p, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String p) { }
            @Override public void onProviderDisabled(String p) { }
        };
        try {
            // The interval is fixed at 1000 ms with no distance filter in this stub, whereas HMS
            // Core's client takes them from the LocationRequest (setInterval,
            // setSmallestDisplacement).
            locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, looper != null ? looper : Looper.getMainLooper());
        } catch (SecurityException e) {
            return Task.forException(e);
        }
        listeners.put(callback, listener);
        return Task.forResult(null);
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Task.forResult(null);
    }
}
