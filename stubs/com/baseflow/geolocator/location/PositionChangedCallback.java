// Working replacement for geolocator's PositionChangedCallback (not served): receives each fix.
package com.baseflow.geolocator.location;

import android.location.Location;

public interface PositionChangedCallback {
    void onPositionChanged(Location location);
}
