/*
 * Computes headings and slopes between two LatLng points, treating longitude as x and latitude as
 * y, along with per-axis step sizes, line intercepts and a BD-09 to GCJ-02 conversion. getAngle
 * relies on getSlope returning Double.MAX_VALUE when the longitudes are equal.
 */
package com.github.alrador.on_map.map

import com.baidu.mapapi.model.LatLng
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Utils {
    /**
     * Step length in degrees that the move-distance methods split into x and y parts.
     */
    private const val DISTANCE = .000005

    const val TIME_INTERVAL = 30

    /**
     * 计算从 from 指向 to 的旋转角度
     */
    fun getAngle(from: LatLng, to: LatLng): Double {
        val slope = getSlope(from, to)
        // With equal longitudes, heading north gives 0 and anything else gives 180.
        if (slope == Double.MAX_VALUE) {
            return  if(to.latitude>from.latitude) 0.0 else 180.0
        }
        if (slope == 0.0) {

            return if(to.longitude > from.longitude) -90.0 else 90.0
        }
        var inverse = 0.0
        // 第一、四象限，不用加度数。 (除了-90 到90度，其余用一次函数表示不出来)
        if ((to.latitude - from.latitude) * slope < 0) {
            inverse = 180.0
        }
        // Example: slope 1 heading north-east gives 0 + 45 - 90 = -45.
        return inverse + Math.atan(slope) / Math.PI * 180 - 90
    }

    /**
     * 求斜率
     */
    fun getSlope(from: LatLng, to: LatLng): Double {
        // 斜率不存在是在 纵轴正方向和负方向，即90度和-90度，可直接赋值。
        if (to.longitude == from.longitude) {
            return Double.MAX_VALUE
        }
        return (to.latitude - from.latitude) / (to.longitude - from.longitude)
    }

    /**
     * 根据给定的斜率给一个给定的距离，计算能在x轴方向移动的距离
     */
    fun getXMoveDistance(slope: Double): Double {
        if (slope == Double.MAX_VALUE || slope == 0.0) {
            return DISTANCE
        }
        // Equals DISTANCE / sqrt(1 + slope²); for slope 1 this is about 3.54e-6.
        return Math.abs(DISTANCE / slope / Math.sqrt(1 + 1 / (slope * slope)))
    }

    fun getYMoveDistance(slope: Double): Double {
        return if (slope == Double.MAX_VALUE || slope == 0.0) {
            DISTANCE
        } else Math.abs(DISTANCE * slope / Math.sqrt(1 + slope * slope))
    }

    /**
     * 已知斜率和直线上的一点，求直线的截距。 将 point 带入 y = slope * x + b
     */
    fun getInterception(slope: Double, point: LatLng): Double {
        return point.latitude - slope * point.longitude
    }

    var x_pi = Math.PI * 3000.0 / 180.0
    /**
     * 百度坐标系 (BD-09) 转换为 国测局（火星）坐标系 (GCJ-02)
     */
    fun bd09_To_Gcj02(lat: Double, lon: Double): LatLng {
        val x = lon - 0.0065
        val y = lat - 0.006
        // Works in polar form around the shifted origin, correcting the radius and the angle
        // before converting back to x and y.
        val z: Double = sqrt(x * x + y * y) - 0.00002 * sin(y * x_pi)
        val theta: Double = atan2(y, x) - 0.000003 * cos(x * x_pi)
        val gg_lng: Double = cos(theta) * z
        val gg_lat: Double = z * sin(theta)
        return  LatLng(gg_lat, gg_lng)
    }

}
