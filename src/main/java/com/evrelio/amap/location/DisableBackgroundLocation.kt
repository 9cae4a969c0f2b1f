/*
 * Handles the Dart call that turns off background location on the shared client created by Init,
 * so Init must run first.
 */
package com.evrelio.amap.location

import com.evrelio.amap.navi.LocationMethodHandler

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// 关闭后台定位
object DisableBackgroundLocation : LocationMethodHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing closeNotify argument defaults to true.
        val closeNotify = call.argument<Boolean>("closeNotify") ?: true
        Init.locationClient.disableBackgroundLocation(closeNotify)
        result.success("后台定位关闭")
    }
}
