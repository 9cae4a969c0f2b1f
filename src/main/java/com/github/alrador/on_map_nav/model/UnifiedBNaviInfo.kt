/*
 * Snapshots a Baidu BNaviInfo's road name, distances, turn icon and isValid() result into
 * properties read once at construction.
 */
package com.github.alrador.on_map_nav.model

import com.baidu.navisdk.adapter.struct.BNaviInfo

class UnifiedBNaviInfo(info: BNaviInfo) {
    val roadName = info.roadName
    val distance = info.distance
    val turnIcon = info.turnIcon
    val distToCar = info.distToCar
    val valid = info.isValid()
}
