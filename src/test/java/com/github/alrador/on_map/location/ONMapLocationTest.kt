/*
 * Checks the location channel against fixes injected through the shadow LocationManager. It covers
 * a continuous stream that stops and restarts, a one-shot request answered by the next fix, and a
 * GPS request that replies with the last known fix whether or not a network is active. fix() posts
 * a location and then idles the main looper, so every listener callback has run before the next
 * assertion.
 */
package com.github.alrador.on_map.location

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import cn.dorvazo.chuxing.MainActivity
import cn.dorvazo.chuxing.example.call
import cn.dorvazo.chuxing.example.listen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ONMapLocationTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor

    /**
     * Returns the call object itself, so a test can read its value only after the fix that answers
     * it.
     */
    private fun call(method: String, args: Any? = null) = dart.call("com.alrador.onmap/method/ONMapLocation", method, args)

    /**
     * Longitude and speed are fixed and only provider and latitude vary, so tests tell fixes apart
     * by latitude.
     */
    private fun fix(provider: String, lat: Double) {
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(provider).apply {
            latitude = lat; longitude = 118.4; speed = 10f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun lat(event: JSONObject) = event.getJSONObject("data").getDouble("lat")

    @Test
    fun startLocationStreamsFixesUntilStopped() {
        val events = dart.listen("com.alrador.onmap/event/ONMapLocation")
        assertEquals("ok", call("startLocation", hashMapOf("interval" to 1000)).value)
        fix(LocationManager.GPS_PROVIDER, 31.1)
        val first = JSONObject(events.values.single() as String)
        assertEquals("onLocationUpdate", first.getString("event"))
        assertEquals(31.1, lat(first), 0.0)
        assertEquals(10.0, first.getJSONObject("data").getDouble("speed"), 0.01) // km/h back to m/s

        assertEquals("ok", call("stopLocation").value)
        // After stopLocation a new fix adds no event, so the count stays at one.
        fix(LocationManager.GPS_PROVIDER, 31.2)
        assertEquals(1, events.values.size)

        // reStart resumes the stream on the same event channel, and the new fix is the latest
        // event.
        assertEquals("ok", call("reStart").value)
        fix(LocationManager.GPS_PROVIDER, 31.3)
        assertEquals(31.3, lat(JSONObject(events.values.last() as String)), 0.0)
    }

    @Test
    fun oneShotRequestsReplyWithOneFix() {
        // The value is read only after the network fix is simulated, and that fix's latitude is
        // what comes back.
        val location = call("getLocation")
        fix(LocationManager.NETWORK_PROVIDER, 31.1)
        assertEquals(31.1, JSONObject(location.value as String).getDouble("lat"), 0.0)

        val online = call("getGPSLocation") // gets the last known fix, with a connection
        // Idled so the reply posted to the main looper has arrived before value is read.
        shadowOf(Looper.getMainLooper()).idle()
        // This reply uses the key latitude, while getLocation uses lat.
        assertEquals(31.1, JSONObject(online.value as String).getDouble("latitude"), 0.0)
        // Clearing the active network makes the second request run with no connection; it still
        // answers with the same last fix.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = call("getGPSLocation")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(31.1, JSONObject(offline.value as String).getDouble("latitude"), 0.0)
    }
}
