// Stand-in for HMS Core's LocationCallback (not served): receives each result.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) { }
}
