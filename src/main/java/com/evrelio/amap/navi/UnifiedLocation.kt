/*
 * Holds a position fix with zero defaults and copies it into a new android.location.Location on
 * each toLocation call.
 */
package com.evrelio.amap.navi

import android.location.Location

class UnifiedLocation(
    private val latitude: Double = 0.0,
    private val longitude: Double = 0.0,
    private val accuracy: Float = 0f, // 定位精度（米）
    private val speed: Float = 0f,      // 速度（米/秒）
    private val bearing: Float = 0f,    // 方位角
    private val time: Long = 0           // 时间戳（毫秒）
) {
    fun toLocation(): Location {
        // The string is the Location provider name, so every converted fix reports it; a time left
        // at zero stays zero.
        val location = Location("AMapLocation")
        location.latitude = this.latitude
        location.longitude = this.longitude
        location.accuracy=this.accuracy // 单位：米（可选）
        location.speed = this.speed              // 单位：米/秒（可选）
        location.bearing = this.bearing          // 航向角（0-360°）
        location.time = this.time
        return location
    }
}
