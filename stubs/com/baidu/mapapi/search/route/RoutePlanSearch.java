// Working replacement for the Baidu search SDK's route planner: drivingSearch answers synchronously,
// on the calling thread, with one straight line from start to terminal (haversine metres, 40 km/h),
// split into steps of at most 5 km (max 10); a node without a location, or outside China, gives
// RESULT_NOT_FOUND.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.Places;
import com.baidu.mapapi.search.core.RouteNode;
import java.util.Arrays;
import java.util.Collections;

public class RoutePlanSearch {
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {}

    public static RoutePlanSearch newInstance() { return new RoutePlanSearch(); }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener l) { listener = l; }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        DrivingRouteResult r = new DrivingRouteResult();
        LatLng a = option.from == null ? null : option.from.location, b = option.to == null ? null : option.to.location;
        if (!Places.covers(a) || !Places.covers(b)) {
            r.error = DrivingRouteResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            DrivingRouteLine line = new DrivingRouteLine();
            line.starting = node(a);
            line.terminal = node(b);
            line.distance = (int) Math.round(Places.distance(a, b));
            line.duration = seconds(line.distance);
            int n = Math.max(1, Math.min(10, (int) Math.ceil(line.distance / 5000.0)));
            LatLng prev = a;
            for (int i = 1; i <= n; i++) {
                LatLng next = i == n ? b : new LatLng(a.latitude + (b.latitude - a.latitude) * i / n,
                        a.longitude + (b.longitude - a.longitude) * i / n);
                DrivingRouteLine.DrivingStep s = new DrivingRouteLine.DrivingStep();
                s.wayPoints = Arrays.asList(prev, next);
                s.distance = (int) Math.round(Places.distance(prev, next));
                s.duration = seconds(s.distance);
                line.steps.add(s);
                prev = next;
            }
            r.routeLines = Collections.singletonList(line);
        }
        if (listener != null) listener.onGetDrivingRouteResult(r);
        return true;
    }

    private static int seconds(int metres) { return (int) Math.round(metres / (40 / 3.6)); }

    // Titled with a table place within 500 m, else untitled.
    private static RouteNode node(LatLng p) {
        Places.Place near = Places.nearest(p);
        return new RouteNode(p, near != null && Places.distance(p, near.location) <= 500 ? near.name : "");
    }

    public void destroy() { listener = null; }
}
