/*
 * Flattens an AMapNaviLocation into plain fields read once at construction, splitting its
 * coordinate into separate latitude and longitude values.
 */
package com.evrelio.amap.navi

import com.amap.api.navi.model.AMapNaviLocation

class UnifiedAMapNaviLocation(aMapNaviLocation: AMapNaviLocation) {
    val accuracy: Float = aMapNaviLocation.accuracy

    val altitude: Double = aMapNaviLocation.altitude

    val bearing: Float = aMapNaviLocation.bearing

    val speed: Float = aMapNaviLocation.speed

    val time: Long? = aMapNaviLocation.time

    /**
     * Requires coord to be non-null, or construction throws.
     */
    val latitude = aMapNaviLocation.coord.latitude;

    val longitude = aMapNaviLocation.coord.longitude;


    val locationType = aMapNaviLocation.locationType

    val curStepIndex = aMapNaviLocation.curStepIndex

    val curLinkIndex = aMapNaviLocation.curLinkIndex

    val curPointIndex = aMapNaviLocation.curPointIndex

}
