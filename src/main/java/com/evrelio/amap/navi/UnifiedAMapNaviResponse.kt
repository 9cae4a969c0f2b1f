/*
 * Pairs an event name with an optional payload of any type.
 */
package com.evrelio.amap.navi

class UnifiedAMapNaviResponse(
    val event: String,
    val data: Any?,
) {

}
