/*
 * Copies a quality report into plain fields Gson can write; a null report gives 0, empty strings
 * and false for every field.
 */
package com.evrelio.amap.location

import com.amap.api.location.AMapLocationQualityReport

/**
 * Copy of an AMapLocationQualityReport, nested in UnifiedAMapLocation's JSON.
 */
class UnifiedAMapLocationQualityReport(report: AMapLocationQualityReport?) {
    val gpsStatus: Int = report?.gpsStatus ?: 0
    val gpsSatellites: Int = report?.gpsSatellites ?: 0
    val networkType: String = report?.networkType ?: ""
    val netUseTime: Long = report?.netUseTime ?: 0
    val adviseMessage: String = report?.adviseMessage ?: ""
    val isWifiAble: Boolean = report?.isWifiAble ?: false
    val isInstalledHighDangerMockApp: Boolean = report?.isInstalledHighDangerMockApp ?: false
}
