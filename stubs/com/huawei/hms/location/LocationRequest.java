// Stand-in for HMS Core's LocationRequest (not served): the settings the app sets; priority and numUpdates are honoured.
package com.huawei.hms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = 102;
    private int numUpdates = Integer.MAX_VALUE;
    private int coordinateType;
    private boolean needAddress;

    public int getPriority() { return priority; }

    /**
     * These setters return void, while HMS Core's LocationRequest setters return the request for
     * chaining.
     */
    public void setPriority(int priority) { this.priority = priority; }

    public int getNumUpdates() { return numUpdates; }

    public void setNumUpdates(int numUpdates) { this.numUpdates = numUpdates; }

    public int getCoordinateType() { return coordinateType; }

    public void setCoordinateType(int coordinateType) { this.coordinateType = coordinateType; }

    public boolean getNeedAddress() { return needAddress; }

    public void setNeedAddress(boolean needAddress) { this.needAddress = needAddress; }
}
