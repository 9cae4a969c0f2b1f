/*
 * Pairs the distance and time still remaining on a navigation route.
 */
package com.github.alrador.on_map_nav.model

class UnifiedRemainInfo(val remainDistance: Int, val remainTime: Int)
