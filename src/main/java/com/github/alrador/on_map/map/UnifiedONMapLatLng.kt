/*
 * Holds a latitude and longitude pair and converts it to a Baidu LatLng.
 */
package com.github.alrador.on_map.map

import com.baidu.mapapi.model.LatLng

data class UnifiedONMapLatLng(
	val latitude: Double,
	val longitude: Double
) {
	fun toLatLng(): LatLng {
		return LatLng(latitude, longitude)
	}

	/**
	 * A pair like (0.0, 116.4) counts as invalid, because either coordinate being exactly zero is
	 * enough.
	 */
	val isInvalid: Boolean
		get() {
			return latitude == 0.0 || longitude == 0.0
		}
}
