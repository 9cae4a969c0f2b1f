/*
 * Builds an AMap Poi from stored coordinates and address; unset fields default to 0.0, 0.0 and an
 * empty address.
 */
package com.evrelio.amap.navi

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi

class UnifiedAMapNaviPoi(
    private val latitude: Double = 0.0,
    private val longitude: Double = 0.0,
    private val address: String = "",
) {
    fun toPoi(): Poi {
        return Poi(address, LatLng(latitude, longitude), "")
    }

}
