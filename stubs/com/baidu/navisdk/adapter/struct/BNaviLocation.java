// Stand-in for the Baidu navigation SDK (not served): the car position during guidance (value holder)
package com.baidu.navisdk.adapter.struct;

import android.location.Location;

public class BNaviLocation {
    private final double latitude, longitude, altitude;
    private final float accuracy, speed, direction;
    private final long time;

    /** Copies a device fix as is: speed in m/s, direction = bearing, time in epoch ms. */
    public BNaviLocation(Location fix) {
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        altitude = fix.getAltitude();
        accuracy = fix.getAccuracy();
        speed = fix.getSpeed();
        direction = fix.getBearing();
        time = fix.getTime();
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    public float getAccuracy() { return accuracy; }
    public float getSpeed() { return speed; }
    public float getDirection() { return direction; }
    public long getTime() { return time; }
}
