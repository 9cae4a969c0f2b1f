// Stand-in for the Baidu navigation SDK (not served): route planning; a route is just its nodes
package com.baidu.navisdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import java.util.List;

public interface IBNRoutePlanManager {
    int MSG_NAVI_ROUTE_PLAN_START = 1000;
    int MSG_NAVI_ROUTE_PLAN_SUCCESS = 1001;
    int MSG_NAVI_ROUTE_PLAN_FAILED = 1002;
    int MSG_NAVI_ROUTE_PLAN_TO_NAVI = 1003;

    /**
     * Sends START to handler, then SUCCESS and TO_NAVI for two or more nodes (the last becomes the
     * guidance end node), else FAILED. preference and options are ignored; handler may be null.
     */
    void routePlanToNavi(List<BNRoutePlanNode> nodes, int preference, Bundle options, Handler handler);
}
