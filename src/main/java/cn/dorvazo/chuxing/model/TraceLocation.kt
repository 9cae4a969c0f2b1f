/*
 * Holds one location fix as plain numeric fields plus the object it came from. The two parseWith
 * factories copy either an Android Location or an HMS HWLocation. orderId and routeId stay -1 and
 * empty unless assigned afterwards.
 */
package cn.dorvazo.chuxing.model

import android.location.Location
import com.huawei.hms.location.HWLocation

// 将位置信息保存到实例中
data class TraceLocation(
    var orderId: Int = -1,
    var routeId: String = "",
    val lat: Double,
    val lon: Double,
    val bearing: Double,
    val alt: Double,
    val acc: Double,
    val speed: Double,
    val provider: String,
    val time: Long
) {
    /**
     * These are declared in the body, so data-class equals, hashCode and copy ignore them, and a
     * copy() has them reset to null and false.
     */
    var loc: Location? = null
    var hwLoc: HWLocation? = null
    var isHWLocation: Boolean = false

    companion object {
        /**
         * Bearing, accuracy and speed are widened from Float to Double; a null provider is stored
         * as "unknown".
         */
        fun parseWith(loc: Location): TraceLocation {
            return TraceLocation(
                lat = loc.latitude,
                lon = loc.longitude,
                bearing = loc.bearing.toDouble(),
                alt = loc.altitude,
                acc = loc.accuracy.toDouble(),
                speed = loc.speed.toDouble(),
                provider = loc.provider ?: "unknown",
                time = loc.time
            ).apply {
                this.loc = loc
                this.isHWLocation = false
            }
        }

        /**
         * Same mapping as the Location overload, except the HMS provider is passed through
         * unchanged.
         */
        fun parseWith(loc: HWLocation): TraceLocation {
            return TraceLocation(
                lat = loc.latitude,
                lon = loc.longitude,
                bearing = loc.bearing.toDouble(),
                alt = loc.altitude,
                acc = loc.accuracy.toDouble(),
                speed = loc.speed.toDouble(),
                provider = loc.provider,
                time = loc.time
            ).apply {
                this.hwLoc = loc
                this.isHWLocation = true
            }
        }
    }
}
