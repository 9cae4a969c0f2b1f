/*
 * Pairs a method name with an optional result payload of any type.
 */
package com.evrelio.amap.navi

class UnifiedAMapNaviResultResponse(
    val methodName: String,
    val data: Any?,
) {

}
