/*
 * Turns on background location for the shared Init client. It parses a JSON options string into a
 * title and content and builds a notification from them.
 */
package com.evrelio.amap.location

import com.google.gson.reflect.TypeToken
import com.evrelio.amap.AmapPlugin
import com.evrelio.amap.navi.LocationMethodHandler
import com.evrelio.amap.utils.gson

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// 开启后台定位
object EnableBackgroundLocation : LocationMethodHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing options argument becomes an empty JSON object, so parsing still produces an
        // options object instead of failing on null.
        val data = call.argument<String>("options") ?: "{}"
        val options = gson.fromJson<UnifiedBackgroundLocationOptions>(
            data,
            object : TypeToken<UnifiedBackgroundLocationOptions>() {}.type
        )
        // Reading Init.locationClient throws if Init has not run, because the client is lateinit.
        Init.locationClient.enableBackgroundLocation(
            2001,
            AmapPlugin().buildNotification(
                title = options.title,
                content = options.content
            )
        )
        result.success("后台定位开启")
    }
}
