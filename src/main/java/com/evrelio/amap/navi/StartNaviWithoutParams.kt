/*
 * Opens the SDK route page with params built from a single null argument and replies success
 * without waiting for the page.
 */
package com.evrelio.amap.navi

import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.evrelio.amap.AmapPlugin
import com.evrelio.amap.success
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object StartNaviWithoutParams : NaviMethodHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The null last argument registers no callback, so this handler receives no navigation
        // events.
        AmapNaviPage.getInstance()
            .showRouteActivity(
                AmapPlugin.activityBinding.activity,
                AmapNaviParams(null),
                null
            );

        result.success(success)
    }
}
