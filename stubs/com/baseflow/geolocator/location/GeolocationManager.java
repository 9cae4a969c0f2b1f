// Working replacement for geolocator's GeolocationManager (not served): hands out LocationManager-backed clients.
package com.baseflow.geolocator.location;

import android.app.Activity;
import android.content.Context;
import com.baseflow.geolocator.errors.ErrorCallback;

public class GeolocationManager {
    /** forceAndroidLocationManager is accepted for the caller's sake; every client here uses LocationManager. */
    public LocationClient createLocationClient(Context context, boolean forceAndroidLocationManager, LocationOptions locationOptions) {
        return new LocationManagerClient(context, locationOptions);
    }

    public void startPositionUpdates(LocationClient locationClient, Activity activity,
                                     PositionChangedCallback positionChangedCallback, ErrorCallback errorCallback) {
        locationClient.startPositionUpdates(activity, positionChangedCallback, errorCallback);
    }

    public void stopPositionUpdates(LocationClient locationClient) {
        locationClient.stopPositionUpdates();
    }
}
