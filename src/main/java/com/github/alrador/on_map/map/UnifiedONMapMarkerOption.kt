/*
 * Describes one map marker: its position, title, icon string and stacking index, plus text and
 * eight-digit hex colors for its info label, which sits 150 below the marker by default.
 */
package com.github.alrador.on_map.map

data class UnifiedONMapMarkerOption(
	val lat: Double,
	val lon: Double,
	val title: String,
	val icon: String,
	val zIndex: Int,
	val infoOffsetY: Int = -150,
	val infoTag: String = "",
	val infoTagColor: String = "#ff4CD17A",
	val infoTagDetail: String = "",
	val infoTagDetailColor: String = "#ff666666",
	val infoTagBackgroundColor: String = "#264CD17A",
	val infoTitle: String = "",
	val infoTitleColor: String = "#ff666666",
	val hasTag: Boolean = false
)
