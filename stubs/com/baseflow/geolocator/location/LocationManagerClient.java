// Working replacement for geolocator's LocationManagerClient (not served): updates from Android's LocationManager on the main looper.
package com.baseflow.geolocator.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.baseflow.geolocator.errors.ErrorCallback;
import com.baseflow.geolocator.errors.ErrorCodes;

class LocationManagerClient implements LocationClient {
    private final Context context;
    private final LocationOptions options;
    private LocationManager locationManager;
    private LocationListener listener;

    LocationManagerClient(Context context, LocationOptions options) {
        this.context = context;
        this.options = options != null ? options : LocationOptions.parseArguments(null);
    }

    @Override
    public synchronized void startPositionUpdates(Activity activity, PositionChangedCallback positionChangedCallback, ErrorCallback errorCallback) {
        stopPositionUpdates();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            errorCallback.onError(ErrorCodes.permissionDenied);
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = options.accuracy <= 1 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (manager == null || !manager.isProviderEnabled(provider)) {
            errorCallback.onError(ErrorCodes.locationServicesDisabled);
            return;
        }
        LocationListener newListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) { positionChangedCallback.onPositionChanged(location); }
            @Override public void onStatusChanged(String p, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String p) { }
            @Override public void onProviderDisabled(String p) { errorCallback.onError(ErrorCodes.locationServicesDisabled); }
        };
        try {
            manager.requestLocationUpdates(provider, options.timeInterval, options.distanceFilter, newListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            errorCallback.onError(ErrorCodes.permissionDenied);
            return;
        }
        locationManager = manager;
        listener = newListener;
    }

    @Override
    public synchronized void stopPositionUpdates() {
        if (listener != null) locationManager.removeUpdates(listener);
        listener = null;
    }
}
