// Working replacement for the Baidu search SDK's driving route line: distance in metres, duration in seconds.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import java.util.ArrayList;
import java.util.List;

/**
 * getAllStep returns the held list itself, so callers' edits change this line.
 */
public class DrivingRouteLine {
    public static class DrivingStep {
        int distance, duration;
        List<LatLng> wayPoints;

        public int getDistance() { return distance; }

        public int getDuration() { return duration; }

        public List<LatLng> getWayPoints() { return wayPoints; }
    }

    int distance, duration;
    RouteNode starting, terminal;
    final List<DrivingStep> steps = new ArrayList<>();

    public int getDistance() { return distance; }

    public int getDuration() { return duration; }

    public RouteNode getStarting() { return starting; }

    public RouteNode getTerminal() { return terminal; }

    public List<DrivingStep> getAllStep() { return steps; }
}
