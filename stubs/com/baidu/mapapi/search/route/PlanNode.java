// Stand-in for the Baidu search SDK's route end point request (not served).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {
    final LatLng location;

    private PlanNode(LatLng location) { this.location = location; }

    public static PlanNode withLocation(LatLng p) { return new PlanNode(p); }
}
