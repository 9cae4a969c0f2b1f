/*
 * Holds an immutable map target coordinate together with its screen point and address text.
 */
package com.github.alrador.on_map.map

import android.graphics.Point

data class UnifiedONMapStatusLocation(
    val target: UnifiedONMapLatLng,
    val targetScreen: Point,
    val address: String,
    val city: String,
    val detailAddress: String
)
