package com.evrelio.amap.location

import com.amap.api.location.AMapLocationClientOption

/**
 * Options of location#startLocate, parsed by Gson. Every parameter has a default, so a partial
 * options JSON keeps the defaults for the rest.
 */
class UnifiedLocationClientOptions(
    val interval: Long = 2000,
    val onceLocation: Boolean = false,
    val needAddress: Boolean = true,
    val locationMode: AMapLocationClientOption.AMapLocationMode =
        AMapLocationClientOption.AMapLocationMode.Hight_Accuracy,
    val enableBackgroundLocation: Boolean = false,
    val backgroundLocationTitle: String = "正在后台定位",
    val backgroundLocationContent: String = "行程进行中",
) {
    fun toLocationClientOptions(): AMapLocationClientOption = AMapLocationClientOption()
        .setInterval(interval)
        .setOnceLocation(onceLocation)
        .setNeedAddress(needAddress)
        .setLocationMode(locationMode)
}
