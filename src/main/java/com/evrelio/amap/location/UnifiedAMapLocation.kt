/*
 * Copies an AMapLocation into a plain object of read-only fields. Init's listener serializes this
 * object to JSON and sends it to Dart. Every value is read once in init. Most are copied as they
 * are, and a few are converted so each field has a fixed non-SDK type.
 */
package com.evrelio.amap.location

import com.amap.api.location.AMapLocation

class UnifiedAMapLocation(amapLocation: AMapLocation) {
    val gpsAccuracyStatus: Int
    val locationType: Int
    val locationDetail: String
    val errorCode: Int
    val errorInfo: String
    val country: String
    val address: String
    val province: String
    val city: String
    val district: String
    val cityCode: String
    val adCode: String
    val poiName: String
    val latitude: Double
    val longitude: Double
    val satellites: Int
    val street: String
    val streetNum: String
    val isOffset: Boolean
    val aoiName: String
    val buildingId: String
    val floor: Int
    val isFixLastLocation: Boolean
    val isMock: Boolean
    val accuracy: Double
    val bearing: Double
    val altitude: Double
    val speed: Double
    val provider: String
    val locationQualityReport: UnifiedAMapLocationQualityReport
    val coordType: String
    val trustedLevel: Int
    val time: Long

    init {
        gpsAccuracyStatus = amapLocation.gpsAccuracyStatus
        locationType = amapLocation.locationType
        locationDetail = amapLocation.locationDetail
        errorCode = amapLocation.errorCode
        errorInfo = amapLocation.errorInfo
        country = amapLocation.country
        address = amapLocation.address
        province = amapLocation.province
        city = amapLocation.city
        district = amapLocation.district
        cityCode = amapLocation.cityCode
        adCode = amapLocation.adCode
        poiName = amapLocation.poiName
        latitude = amapLocation.latitude
        longitude = amapLocation.longitude
        satellites = amapLocation.satellites
        street = amapLocation.street
        streetNum = amapLocation.streetNum
        isOffset = amapLocation.isOffset
        aoiName = amapLocation.aoiName
        buildingId = amapLocation.buildingId
        // The SDK gives floor as a string, and any text that is not an integer maps to 0 instead
        // of throwing; for example "3" becomes 3 and "B1" becomes 0.
        floor = amapLocation.floor.toIntOrNull() ?: 0
        isFixLastLocation = amapLocation.isFixLastLocation
        isMock = amapLocation.isMock
        // Float values from the SDK are widened to Double; for example an accuracy of 5.5f becomes
        // 5.5. Bearing and speed get the same treatment.
        accuracy = amapLocation.accuracy.toDouble()
        bearing = amapLocation.bearing.toDouble()
        altitude = amapLocation.altitude
        speed = amapLocation.speed.toDouble()
        // A null provider becomes "unknown", while the other string fields are assigned with no
        // fallback.
        provider = amapLocation.provider ?: "unknown"
        // The nested quality report is converted through its own wrapper type instead of holding
        // the SDK object.
        locationQualityReport =
            UnifiedAMapLocationQualityReport(amapLocation.locationQualityReport)
        coordType = amapLocation.coordType
        trustedLevel = amapLocation.trustedLevel
        time = amapLocation.time
    }
}
