package com.github.alrador.on_map.location

/**
 *  EventChannel 标志
 */
const val EVENT_CHANNEL_ON_MAP_LOCATION = "com.alrador.onmap/event/ONMapLocation"

/**
 *  MethodChannel 标志
 */
const val METHOD_CHANNEL_ON_MAP_LOCATION = "com.alrador.onmap/method/ONMapLocation"
