/*
 * Holds one route step: its distance, duration, street name and ordered waypoint coordinates.
 */
package com.github.alrador.on_map.search

import com.github.alrador.on_map.map.UnifiedONMapLatLng

class UnifiedRouteStep(
    val distance: Int,
    val duration: Int,
    val wayPoints: List<UnifiedONMapLatLng>,
    val name: String
)
