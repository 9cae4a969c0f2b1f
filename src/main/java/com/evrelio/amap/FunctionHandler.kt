/*
 * Maps Dart method names to handler objects for the navi and location channels. AmapPlugin looks
 * up call.method in these maps, and a name with no key is answered with notImplemented.
 */
package com.evrelio.amap

import com.evrelio.amap.location.DisableBackgroundLocation
import com.evrelio.amap.location.EnableBackgroundLocation
import com.evrelio.amap.location.Init
import com.evrelio.amap.location.StartLocate
import com.evrelio.amap.location.StopLocate
import com.evrelio.amap.navi.LocationMethodHandler
import com.evrelio.amap.navi.NaviMethodHandler
import com.evrelio.amap.navi.ShowRouteActivity
import com.evrelio.amap.navi.StartNavi
import com.evrelio.amap.navi.StartNaviWithoutParams

const val success = "调用成功"

/**
 * Keys must match call.method exactly, including the prefix and '#'; the handlers are referenced
 * without construction, so one shared instance serves every call.
 */
val NAVI_METHOD_HANDLER: Map<String, NaviMethodHandler> = mapOf(
    "navi#startNavi" to StartNavi,
    "navi#startNaviWithoutParams" to StartNaviWithoutParams,
    "navi#showRouteActivity" to ShowRouteActivity
)

val LOCATION_METHOD_HANDLER: Map<String, LocationMethodHandler> = mapOf(
    "location#init" to Init,
    "location#startLocate" to StartLocate,
    "location#stopLocate" to StopLocate,
    "location#enableBackgroundLocation" to EnableBackgroundLocation,
    "location#disableBackgroundLocation" to DisableBackgroundLocation
)
