/*
 * Carries one location result as read-only values: address parts, coordinates, speed, direction,
 * altitude and radius, with adCode, province, district and town defaulting to empty strings.
 */
package com.github.alrador.on_map.map

class UnifiedONMapLocation(
	val address: String,
	val city: String,
	val key: String,
	val lat: Double,
	val lon: Double,
	val speed: Float,
	val time: String,
	val cityCode: String,
	val delayTime: Long,
	val direction: Float,
	val altitude: Double,
	val radius: Float,
	val adCode: String = "",
	val province: String = "",
	val district:String="",
	val town: String=""
)
