/*
 * Callback that SensorListener calls when its heading reading moves more than one degree.
 */
package com.github.alrador.on_map.map

interface OnOrientationListener {
    fun onOrientationChanged(x: Float)
}
