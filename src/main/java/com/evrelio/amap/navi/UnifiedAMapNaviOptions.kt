/*
 * Carries a route request. initOptionsAndStartNavi applies the GPS-source, online car-hailing and
 * voice settings to an AMapNavi instance before starting a drive route calculation. An empty from
 * list routes from the current GPS position; otherwise from is the explicit start. naviType does
 * not affect the route call and is only stored in NaviGlobalOptions at the end.
 */
package com.evrelio.amap.navi

import android.util.Log
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.enums.AMapNaviOnlineCarHailingType
import com.amap.api.navi.model.NaviLatLng
import com.evrelio.amap.utils.toFieldJson

class UnifiedAMapNaviOptions(
    // 起点 不传默认使用当前位置
    private val from: List<NaviLatLng> = mutableListOf(),
    // 终点
    private val to: List<NaviLatLng> =  mutableListOf(),
    // 途经点
    private val wayPoints: List<NaviLatLng> =  mutableListOf(),

    private val naviType:Int = 1,

    private val isUseExtraGPSData: Boolean = false,
    private val isUseInnerVoice: Boolean = true,
    private val strategy: Int = 10,
    private val aMapNaviOnlineCarHailingType: Int = 0,
) {
    // 用于初始化options 并且开始 算路导航
    fun initOptionsAndStartNavi(amapNavi: AMapNavi) {
        val onlineCarHailingTypeMaps: Map<Int, AMapNaviOnlineCarHailingType> = mapOf(
            0 to AMapNaviOnlineCarHailingType.NONE,
            1 to AMapNaviOnlineCarHailingType.PICKUP,
            2 to AMapNaviOnlineCarHailingType.TRANSPORT
        );

        // 是否使用外部GPS位置数据
        amapNavi.setIsUseExtraGPSData(isUseExtraGPSData);

        // A value other than 0, 1 or 2 finds no entry, so null is passed.
        amapNavi.setAMapNaviOnlineCarHailingType(onlineCarHailingTypeMaps[aMapNaviOnlineCarHailingType])

        // 是否使用系统TTS
        amapNavi.setUseInnerVoice(isUseInnerVoice);

        // 开始 GPS
        if (from.isEmpty()) {
            // For example, with from empty and to = [P], GPS starts first and
            // calculateDriveRoute(to, wayPoints, strategy) plans from the current position.
            amapNavi.startGPS()

            amapNavi.calculateDriveRoute(to, wayPoints, strategy)
            Log.d("##规划开始#", "无起点规划");
        } else {
            amapNavi.calculateDriveRoute(from, to, wayPoints, strategy)
            Log.d("##规划开始#", "有起点规划");
        }

        Log.d("##规划开始#", "终点${to.toFieldJson()}");

        NaviGlobalOptions.naviType = naviType;
    }
}
