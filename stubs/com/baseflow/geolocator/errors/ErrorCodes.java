// Working replacement for geolocator's ErrorCodes (not served): the errors our LocationManager client reports.
package com.baseflow.geolocator.errors;

public enum ErrorCodes {
    permissionDenied("Location permission (ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION) is not granted."),
    locationServicesDisabled("The location provider is disabled.");

    private final String description;

    ErrorCodes(String description) { this.description = description; }

    public String toDescription() { return description; }
}
