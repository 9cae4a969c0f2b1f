// Working replacement for geolocator's LocationOptions (not served): accuracy level, distance filter (m), interval (ms).
package com.baseflow.geolocator.location;

import java.util.Map;

public class LocationOptions {
    /** geolocator's levels: 0 lowest, 1 low (network provider); 2 medium .. 5 bestForNavigation (GPS provider). */
    public final int accuracy;
    public final long distanceFilter;
    public final long timeInterval;

    public LocationOptions(int accuracy, long distanceFilter, long timeInterval) {
        this.accuracy = accuracy;
        this.distanceFilter = distanceFilter;
        this.timeInterval = timeInterval;
    }

    public static LocationOptions parseArguments(Map<String, ?> arguments) {
        return new LocationOptions((int) number(arguments, "accuracy", 4),
                number(arguments, "distanceFilter", 0), number(arguments, "timeInterval", 0));
    }

    private static long number(Map<String, ?> arguments, String key, long fallback) {
        Object value = arguments == null ? null : arguments.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }
}
