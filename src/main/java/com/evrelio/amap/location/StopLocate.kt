/*
 * Stops the location client held by Init and replies with a fixed text, whatever the call's
 * arguments.
 */
package com.evrelio.amap.location

import com.evrelio.amap.navi.LocationMethodHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// 停止定位
object StopLocate : LocationMethodHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Init.locationClient.stopLocation()
        result.success("停止定位")
    }
}
