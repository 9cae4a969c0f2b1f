/*
 * Decodes the call arguments into UnifiedAmapNaviParams, converts them with the current activity
 * into SDK params, and opens the SDK route page hosted by MPRouteNaviActivity. The start,
 * destination and way points also go to that activity's event handler. The Flutter result is
 * answered as soon as the page is requested, not when navigation ends.
 */
package com.evrelio.amap.navi

import android.util.Log
import com.amap.api.navi.AmapNaviPage
import com.google.gson.reflect.TypeToken
import com.evrelio.amap.AmapPlugin
import com.evrelio.amap.success
import com.evrelio.amap.utils.gson
import com.evrelio.amap.utils.toFieldJson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 打开SDK内置的页面
 */
object ShowRouteActivity : NaviMethodHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("AMapNavi", "android -> navi#ShowRouteActivity: ${call.arguments}")

        val jsonString = call.arguments.toFieldJson();

        // The anonymous TypeToken subclass keeps the full target type for Gson.
        val params = gson.fromJson<UnifiedAmapNaviParams>(
            jsonString, object : TypeToken<UnifiedAmapNaviParams>() {}.type
        );

        val page = AmapNaviPage.getInstance()

        val options = params.toAmapNaviParams(AmapPlugin.activityBinding.activity)

        page.showRouteActivity(
            AmapPlugin.activityBinding.activity.applicationContext,
            options,
            MPRouteNaviActivity.NaviEventHandler(params.from, params.to, params.wayPoints),
            MPRouteNaviActivity::class.java
        );

        result.success(success)
    }
}
