/*
 * Exercises the navigation channel and the navigation platform view. It covers route planning from
 * a list of nodes, guidance driven by simulated GPS fixes, and the view's own method channel until
 * the view is disposed. plan() idles the main looper after each call, so planning events and the
 * reply are in place before assertions. The guidance test plans a route before creating the view
 * with realNav true, and distances are then measured to the planned end node.
 */
package com.github.alrador.on_map.nav

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.WindowManager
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
class ONMapNavTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor
    /**
     * Attached at construction, so events from the first planning call are recorded.
     */
    private val navEvents = dart.listen("com.alrador.onmap/event/ONMapNav")

    /**
     * Every node has longitude 118.4, so distances depend on latitude alone.
     */
    private fun node(lat: Double) = hashMapOf("latitude" to lat, "longitude" to 118.4, "name" to "n", "description" to "d")

    /**
     * Each latitude becomes one node, in the order given.
     */
    private fun plan(vararg lats: Double) =
        dart.call("com.alrador.onmap/method/ONMapNav", "routePlanToNavi", hashMapOf("nodes" to lats.mapTo(ArrayList()) { node(it) }))
            .also { shadowOf(Looper.getMainLooper()).idle() }.value

    private fun names(events: List<Any?>) = events.map { JSONObject(it as String).getString("event") }

    @Test
    fun initAndRoutePlan() {
        val init = dart.call("com.alrador.onmap/method/ONMapNav", "init")
        shadowOf(Looper.getMainLooper()).idle()
        // The init reply is read only after idling the main looper.
        assertEquals(true, init.value)
        assertEquals("success", plan(31.3, 31.4))
        assertEquals(listOf("onRoutePlanStart", "onRoutePlanSuccess"), names(navEvents.values))
        plan(31.3) // fewer than two nodes
        // drop(2) skips the first plan's two events; a single node still sends onRoutePlanStart
        // before failing.
        assertEquals(listOf("onRoutePlanStart", "onRoutePlanFailed"), names(navEvents.values.drop(2)))
    }

    @Test
    fun navViewGuidesAlongFixesAndAnswersItsMethods() {
        plan(31.3, 31.4)
        val view = activity.flutterEngine.platformViewRegistry.getFactory("com.alrador.onmap/view/ONMapNavView")
            .create(activity, 1, hashMapOf("realNav" to true))
        // Attached after the view is created, so its first recorded events are those of the first
        // fix.
        val events = dart.listen("com.alrador.onmap/event/NavView")
        fun call(method: String, args: HashMap<String, Any>? = null) =
            dart.call("com.alrador.onmap/method/NavView", method, args).also { shadowOf(Looper.getMainLooper()).idle() }.value
        fun fix(lat: Double) {
            shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER)
                .apply { latitude = lat; longitude = 118.4; time = System.currentTimeMillis() })
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun data(i: Int) = JSONObject(events.values[i] as String).getJSONObject("data")

        // A fix 0.01 degrees short of the end node at 31.4 gives 1112 m, about 111.2 km per
        // degree, and the remain-info event comes before the location event.
        fix(31.39)
        assertEquals(listOf("onRemainInfoUpdate", "onLocationChange"), names(events.values))
        assertEquals(1112, data(0).getInt("remainDistance"))
        assertEquals(31.39, data(1).getDouble("lat"), 0.0)
        fix(31.3999)
        // At 31.3999, about 11 m away, arrival is reported between the remain-info and location
        // events.
        assertEquals(listOf("onRemainInfoUpdate", "onArriveDestination", "onLocationChange"), names(events.values.drop(2)))

        assertEquals("success", call("resetDestination", hashMapOf("node" to node(31.5))))
        fix(31.4)
        // Events 0 and 1 came from the first fix and 2 to 4 from the second, so index 5 is this
        // fix's remain info: 0.1 degrees to the new end at 31.5 gives 11119 m.
        assertEquals(11119, data(5).getInt("remainDistance"))

        // The reply is a JSON string; a point with no result gives an empty string, and a point
        // with an address but no POI nearby gives an empty key.
        assertEquals("芜湖站", JSONObject(call("reverseGeoCode", hashMapOf("lat" to 31.3466, "lon" to 118.4105)) as String).getString("key"))
        assertEquals("", call("reverseGeoCode", hashMapOf("lat" to 0.5, "lon" to 0.5)))
        assertEquals("", JSONObject(call("reverseGeoCode", hashMapOf("lat" to 31.30, "lon" to 118.40)) as String).getString("key"))
        assertEquals(1, call("getDayNightMode"))
        // One argument map serves all three calls below.
        val config = hashMapOf<String, Any>("newConfig" to hashMapOf("orientation" to 2), "isInPictureInPictureMode" to true)
        listOf("onConfigurationChanged", "onPictureInPictureModeChanged", "minimize").forEach { assertEquals("success", call(it, config)) }
        // Lifecycle methods reply with an empty string.
        listOf("onPause", "onResume", "onStop").forEach { assertEquals("", call(it)) }
        assertEquals("success", call("exitNav"))
        // After exitNav a new fix sends no events.
        val count = events.values.size
        fix(31.45)
        assertEquals(count, events.values.size)
        view.dispose()
        // The activity lives on: the disposed view no longer keeps the screen on or answers.
        controller.pause().resume()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Once disposed, the view's channel reports notImplemented.
        assertEquals(true, dart.call("com.alrador.onmap/method/NavView", "getDayNightMode").notImplemented)
    }
}
