// Working replacement for geolocator's LocationClient (not served): one source of position updates.
package com.baseflow.geolocator.location;

import android.app.Activity;
import com.baseflow.geolocator.errors.ErrorCallback;

public interface LocationClient {
    void startPositionUpdates(Activity activity, PositionChangedCallback positionChangedCallback, ErrorCallback errorCallback);

    void stopPositionUpdates();
}
