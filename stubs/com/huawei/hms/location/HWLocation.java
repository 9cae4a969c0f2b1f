// Stand-in for HMS Core's HWLocation (not served): the fields the app reads, copied from an Android Location.
package com.huawei.hms.location;

import android.location.Location;

public class HWLocation {
    private final double latitude, longitude, altitude;
    private final float bearing, accuracy, speed;
    private final String provider;
    private final long time;

    /**
     * Copies only these fields; HMS Core's HWLocation also carries address fields such as country
     * and city.
     */
    public HWLocation(Location l) {
        latitude = l.getLatitude();
        longitude = l.getLongitude();
        altitude = l.getAltitude();
        bearing = l.getBearing();
        accuracy = l.getAccuracy();
        speed = l.getSpeed();
        provider = l.getProvider() != null ? l.getProvider() : "fused";
        time = l.getTime();
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public double getAltitude() { return altitude; }

    public float getBearing() { return bearing; }

    public float getAccuracy() { return accuracy; }

    public float getSpeed() { return speed; }

    public String getProvider() { return provider; }

    public long getTime() { return time; }
}
