/*
 * Describes a map polyline's points and drawing style, and exposes those points as Baidu LatLng
 * values.
 */
package com.github.alrador.on_map.map

import com.baidu.mapapi.model.LatLng

data class UnifiedONMapPolylineOption(
    val points: List<UnifiedONMapLatLng>,
    val width: Int, val color: String, val customTexture: String,
    val needConvert: Boolean = false, val isSelect: Boolean = true
) {

    /**
     * Copies each point's latitude and longitude unchanged into a new list on every read.
     */
    val latlngPoints: List<LatLng>
        get() = this.points.map { latLng -> LatLng(latLng.latitude, latLng.longitude) }
}
