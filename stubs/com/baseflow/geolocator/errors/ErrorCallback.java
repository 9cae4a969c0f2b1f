// Working replacement for geolocator's ErrorCallback (not served): receives a location error.
package com.baseflow.geolocator.errors;

public interface ErrorCallback {
    void onError(ErrorCodes errorCode);
}
