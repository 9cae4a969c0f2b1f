/*
 * Drives the plugin's three method channels through the Dart executor of a Flutter engine hosted
 * in a Robolectric MainActivity. It checks replies, location events, notification channels and
 * which activity each navigation call starts. The location and navi helpers add the channel name
 * and method prefix, so tests pass only the short method name. A location session must be
 * initialised with init before startLocate, and the event listener must be attached before the
 * start so the first fix is not missed.
 */
package com.evrelio.amap

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.NotificationManager
import android.os.Looper
import cn.dorvazo.chuxing.MainActivity
import cn.dorvazo.chuxing.example.call
import cn.dorvazo.chuxing.example.listen
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapRouteActivity
import com.evrelio.amap.navi.MPRouteNaviActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AmapPluginTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own activity; setup drives
     * it through create, start and resume before the engine is read.
     */
    private val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The options string always goes under the key options, mapped to null when omitted; for
     * example location("startLocate", "{}") sends location#startLocate with {options: "{}"}.
     */
    private fun location(method: String, options: String? = null) =
        dart.call("com.evrelio/amap/method/location", "location#$method", hashMapOf("options" to options)).value

    private fun navi(method: String, args: Any? = null) =
        dart.call("com.evrelio/amap/method/navi", "navi#$method", args).value

    /**
     * Takes the next intent queued on the shadow application, which also removes it from the
     * queue, so each navigation call must be followed by exactly one opened(); the !! throws if
     * nothing was started or the intent has no component.
     */
    private fun opened() = shadowOf(app).nextStartedActivity.component!!.className

    @Test
    fun platformVersionAndUnknownNames() {
        assertEquals("Android 15", dart.call("com.evrelio/amap", "getPlatformVersion").value)
        // The same unknown method name goes to all three channels, so every handler must answer
        // notImplemented rather than fail or reply.
        for (channel in listOf("com.evrelio/amap", "com.evrelio/amap/method/navi", "com.evrelio/amap/method/location"))
            assertTrue(channel, dart.call(channel, "navi#none").notImplemented)
    }

    @Test
    fun sdkLocationReachesDartAsJson() {
        // Both permissions are granted before init, so the session starts with location access
        // already in place.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals("初始化成功", location("init"))
        // Attached after init but before startLocate, so any event the start produces is recorded.
        val events = dart.listen("com.evrelio/amap/location_event")
        assertEquals("开始定位", location("startLocate", "{}"))
        // The SDK answers from its own threads: let looper time and a little real time pass.
        for (i in 1..300) {
            // At most 300 rounds, each advancing the main looper one simulated second and sleeping
            // 50 ms, so the wait gives up after about 15 s of real time and ends early at the
            // first event.
            if (events.values.isNotEmpty()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(50)
        }
        // single() fails unless exactly one event has arrived by now.
        val fix = JSONObject(events.values.single() as String)
        // Only the presence of keys is checked, not their values; getJSONObject throws if the
        // nested quality report is missing.
        assertTrue(fix.has("errorCode") && fix.has("latitude") && fix.has("floor"))
        assertTrue(fix.getJSONObject("locationQualityReport").has("networkType"))
        assertEquals("停止定位", location("stopLocate"))
    }

    @Test
    fun backgroundLocationOnlyWhenAsked() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        location("init")
        // An interval and a mode without the background flag must not create the notification
        // channel named after the package.
        location("startLocate", """{"interval":5000,"locationMode":"Battery_Saving"}""")
        assertNull(notifications.getNotificationChannel(app.packageName))
        // The background choice is read from each startLocate options string, so starting again
        // with the flag creates the channel.
        location("startLocate", """{"enableBackgroundLocation":true,"backgroundLocationTitle":"T"}""")
        assertNotNull(notifications.getNotificationChannel(app.packageName))
        // Deleting the channel first shows that the separate enableBackgroundLocation call creates
        // it again by itself.
        notifications.deleteNotificationChannel(app.packageName)
        assertEquals("后台定位开启", location("enableBackgroundLocation", """{"title":"T"}"""))
        assertNotNull(notifications.getNotificationChannel(app.packageName))
        assertEquals("后台定位关闭", location("disableBackgroundLocation"))
        // Android 12 targets refuse a pending intent that states no mutability.
        assertTrue(AmapPlugin().buildNotification("T", "C").contentIntent.isImmutable)
    }

    @Test
    fun naviOpensRoutePages() {
        // Pairs of naviType code and expected page type: 1 gives walk and 2 ride, while 7, null
        // and 0 all give driving; the second 1 after null shows the type is set again on every
        // call.
        for ((code, type) in listOf(1 to AmapNaviType.WALK, 7 to AmapNaviType.DRIVER, 2 to AmapNaviType.RIDE,
                null to AmapNaviType.DRIVER, 1 to AmapNaviType.WALK, 0 to AmapNaviType.DRIVER)) {
            // lon is an Int while lat is a Double, and both are accepted.
            assertEquals(success, navi("startNavi", hashMapOf("lat" to 30.5, "lon" to 114, "naviType" to code)))
            assertEquals(type, AmapNaviPage.getInstance().naviType)
            assertEquals(AmapRouteActivity::class.java.name, opened())
        }
        assertEquals(success, navi("startNaviWithoutParams"))
        assertEquals(AmapRouteActivity::class.java.name, opened())
        val poi = { lat: Double -> hashMapOf("latitude" to lat, "longitude" to 114.3, "address" to "P") }
        // pageType 2 with an empty waypoint list opens MPRouteNaviActivity instead of the SDK's
        // route activity.
        assertEquals(success, navi("showRouteActivity",
            hashMapOf("from" to poi(30.5), "to" to poi(30.6), "wayPoints" to arrayListOf<Any>(), "pageType" to 2)))
        assertEquals(MPRouteNaviActivity::class.java.name, opened())
        // The same call installs that activity's NaviEventHandler as the page callback, through
        // which SDK callbacks reach Dart.
        assertTrue(AmapNaviPage.getInstance().callback is MPRouteNaviActivity.NaviEventHandler)
    }
}
