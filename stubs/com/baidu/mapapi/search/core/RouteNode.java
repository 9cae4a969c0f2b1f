// Stand-in for the Baidu search SDK's route end point (not served): a plain value holder.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteNode {
    public final LatLng location;
    public final String title;

    public RouteNode(LatLng location, String title) {
        this.location = location;
        this.title = title;
    }
}
