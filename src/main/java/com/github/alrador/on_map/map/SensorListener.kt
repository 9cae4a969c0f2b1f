package com.github.alrador.on_map.map

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

class SensorListener(val context: Context) : SensorEventListener {
    lateinit var sensorManager: SensorManager
    // null on a device that offers no orientation sensor; registering then does nothing.
    var sensor: Sensor? = null
    var lastX = 0f

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION)
    }

    fun start() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor?.type != Sensor.TYPE_ORIENTATION) return
        val x = event.values[SensorManager.DATA_X]
        // Only report heading changes larger than one degree
        if(abs(x - lastX) > 1) {
            mOnOrientationListener?.onOrientationChanged(x)
            // Updated only when reported, so a steady drift under one degree per event, such as
            // 10.0, 10.6, 11.2, is reported once it adds up to more than one degree.
            lastX = x
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun stop() {
        sensorManager.unregisterListener(this)
    }

    /**
     * Events arriving while this is null are dropped but still move lastX when they pass the
     * one-degree check.
     */
    var mOnOrientationListener: OnOrientationListener? = null
}
