/*
 * Opens the SDK route page toward one destination built from the lat and lon arguments, picks the
 * travel mode from an optional naviType integer, then replies success.
 */
package com.evrelio.amap.navi

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.evrelio.amap.AmapPlugin
import com.evrelio.amap.success
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object StartNavi : NaviMethodHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing lat or lon throws before any reply; reading as Number accepts both int and
        // double values from Dart.
        val lat = call.argument<Number>("lat")!!.toDouble();
        val lon = call.argument<Number>("lon")!!.toDouble();
        // Without naviType the default is not an Int, so it matches no numeric branch below and
        // the else branch picks driving anyway.
        val naviType: Any = call.argument<Int>("naviType") ?: AmapNaviType.DRIVER

        val point = LatLng(lat, lon);

        val poi = Poi(null, point, "");
        // 0=驾车、1=步行、2=骑行，其他按驾车处理
        val params = AmapNaviParams(
            null, null, poi, when (naviType) {
                0 -> AmapNaviType.DRIVER
                1 -> AmapNaviType.WALK
                2 -> AmapNaviType.RIDE
                else -> {
                    AmapNaviType.DRIVER
                }
            }
        );

        AmapNaviPage.getInstance()
            .showRouteActivity(AmapPlugin.activityBinding.activity, params, null);

        result.success(success)
    }
}
