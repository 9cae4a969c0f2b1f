package com.evrelio.amap.location

/**
 * Options of location#enableBackgroundLocation: the foreground notification's texts.
 */
class UnifiedBackgroundLocationOptions(
    val title: String = "正在后台定位",
    val content: String = "行程进行中",
)
