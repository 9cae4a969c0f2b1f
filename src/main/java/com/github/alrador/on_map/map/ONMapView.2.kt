package com.github.alrador.on_map.map

/**
 * These names must match the Dart side exactly, or messages go unanswered.
 */
const val NATIVE_VIEW_ON_MAP_VIEW: String = "com.alrador.onmap/view/ONMapView"
const val METHOD_CHANNEL_ON_MAP_VIEW: String = "com.alrador.onmap/method/ONMapView"
const val EVENT_CHANNEL_ON_MAP_VIEW: String = "com.alrador.onmap/event/ONMapView"
