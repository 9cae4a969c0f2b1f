// Stand-in for the Baidu location SDK (not served): one fix, built from an Android Location; no geocoding, so address fields are ""
package com.baidu.location;

import android.location.Location;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeOffLineLocationFail = 67;
    public static final int TypeNetWorkLocation = 161;

    private final double latitude, longitude, altitude;
    private final float speed, direction, radius;
    private final String time;
    private final long delayTime;
    private final int locType;

    /** speed becomes km/h, time "yyyy-MM-dd HH:mm:ss", delayTime the ms since the fix was taken. */
    public BDLocation(Location fix, int locType) {
        // Coordinates are Android's WGS84 values, whatever coorType the option names; the SDK
        // returns them converted to that type (gcj02 by default).
        latitude = fix.getLatitude();
        longitude = fix.getLongitude();
        altitude = fix.getAltitude();
        speed = fix.getSpeed() * 3.6f;
        direction = fix.getBearing();
        radius = fix.getAccuracy();
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        delayTime = Math.max(0, System.currentTimeMillis() - fix.getTime());
        this.locType = locType;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    public float getSpeed() { return speed; }
    public float getDirection() { return direction; }
    public float getRadius() { return radius; }
    public String getTime() { return time; }
    public long getDelayTime() { return delayTime; }
    public int getLocType() { return locType; }
    public String getAddrStr() { return ""; }
    public String getCity() { return ""; }
    public String getCityCode() { return ""; }
    public String getAdCode() { return ""; }
    public String getProvince() { return ""; }
    public String getDistrict() { return ""; }
    public String getTown() { return ""; }
    public List<Poi> getPoiList() { return Collections.emptyList(); }
}
