/*
 * Starts location updates. It parses client options from a JSON string, optionally turns on
 * background mode with a notification, applies the converted options to the shared Init client and
 * starts it. Positions then reach Dart through the listener and event sink that Init set up.
 */
package com.evrelio.amap.location

import com.google.gson.reflect.TypeToken
import com.evrelio.amap.AmapPlugin
import com.evrelio.amap.navi.LocationMethodHandler
import com.evrelio.amap.utils.gson

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// 开始定位
object StartLocate : LocationMethodHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val data = call.argument<String>("options") ?: "{}"
        val options = gson.fromJson<UnifiedLocationClientOptions>(
            data,
            object : TypeToken<UnifiedLocationClientOptions>() {}.type
        )
        // This only ever enables background mode; a false flag leaves an earlier enable in effect.
        if (options.enableBackgroundLocation) {
            Init.locationClient.enableBackgroundLocation(
                2001,
                AmapPlugin().buildNotification(
                    title = options.backgroundLocationTitle,
                    content = options.backgroundLocationContent
                )
            )
        }
        // Options are set before startLocation so that locating runs with them.
        Init.locationClient.setLocationOption(options.toLocationClientOptions())
        Init.locationClient.startLocation()
        result.success("开始定位")
    }
}
