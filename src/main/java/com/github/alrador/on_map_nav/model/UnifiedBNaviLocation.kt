/*
 * Snapshots a Baidu BNaviLocation fix by reading its accuracy, altitude, direction, latitude,
 * longitude, speed and time once, when the wrapper is built.
 */
package com.github.alrador.on_map_nav.model

import com.baidu.navisdk.adapter.struct.BNaviLocation

class UnifiedBNaviLocation(location: BNaviLocation) {
    val accuracy = location.accuracy
    val altitude = location.altitude
    val direction = location.direction
    val latitude = location.latitude
    val longitude = location.longitude
    val speed = location.speed
    val time = location.time
}
