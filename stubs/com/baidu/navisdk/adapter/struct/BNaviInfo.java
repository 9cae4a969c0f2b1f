// Stand-in for the Baidu navigation SDK (not served): next-manoeuvre guidance info (value holder)
package com.baidu.navisdk.adapter.struct;

public class BNaviInfo {
    private final String roadName;
    private final int distance, turnIcon, distToCar;
    private final boolean valid;

    /** distance and distToCar in metres; turnIcon is an icon id. */
    public BNaviInfo(String roadName, int distance, int turnIcon, int distToCar, boolean valid) {
        this.roadName = roadName;
        this.distance = distance;
        this.turnIcon = turnIcon;
        this.distToCar = distToCar;
        this.valid = valid;
    }

    public String getRoadName() { return roadName; }
    public int getDistance() { return distance; }
    public int getTurnIcon() { return turnIcon; }
    public int getDistToCar() { return distToCar; }
    public boolean isValid() { return valid; }
}
