// Stand-in for HMS Core's LocationResult (not served): the fixes of one delivery.
package com.huawei.hms.location;

import android.location.Location;
import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    public LocationResult(List<Location> locations) { this.locations = locations; }

    public List<Location> getLocations() { return locations; }

    public Location getLastLocation() { return locations.isEmpty() ? null : locations.get(locations.size() - 1); }

    public HWLocation getLastHWLocation() {
        Location last = getLastLocation();
        return last == null ? null : new HWLocation(last);
    }
}
