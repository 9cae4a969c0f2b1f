/*
 * Runs BackgroundService under a ServiceController and checks what it stores in the trace_data
 * table of DatabaseHelper. start grants fine location and sends a start intent carrying order 7
 * and route r1. feed keeps simulating one fix and idling the main looper until a condition holds,
 * since the service's timer and coroutines run on other threads. rows reads the table back in
 * insert order as one string per row, and each test sets controller through start, so destroy can
 * run after it.
 */
package cn.dorvazo.chuxing.service

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.view.WindowManager
import cn.dorvazo.chuxing.utils.DatabaseHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * The database is opened lazily, on first use within a test.
     */
    private val db by lazy { DatabaseHelper(app).writableDatabase }
    private lateinit var controller: ServiceController<BackgroundService>

    /**
     * Stops the service after every test; this relies on each test having called start, which sets
     * controller.
     */
    @After
    fun destroy() { controller.destroy() }

    private fun intent(action: String) = Intent(app, BackgroundService::class.java).setAction(action)
        .putExtra("order_id", 7).putExtra("route_id", "r1")

    private fun start(): BackgroundService {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        controller = Robolectric.buildService(BackgroundService::class.java, intent("start")).create().startCommand(0, 1)
        return controller.get()
    }

    private fun fix(lat: Double, speed: Float, acc: Float = 5f, provider: String = GPS_PROVIDER) = Location(provider).apply {
        latitude = lat; longitude = 118.0; this.speed = speed; accuracy = acc; time = System.currentTimeMillis()
    }

    /** Reports [fix] until [done]: the service's timer and coroutines run on their own threads. */
    private fun feed(fix: Location, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Fails once 20 s have passed instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end)
            locations.simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun rows() = db.rawQuery("SELECT order_id, route_id, lat, provider FROM trace_data ORDER BY _id", null).use {
        // Each row renders as order_id route_id lat provider; null columns print as null.
        generateSequence { if (it.moveToNext()) "${it.getInt(0)} ${it.getString(1)} ${it.getDouble(2)} ${it.getString(3)}" else null }.toList()
    }

    @Test
    fun startCleansOldRowsShowsOverlayAndStoresFixesWithIds() {
        val day = 86_400_000L
        // One row is 8 days old and one is 1 day old; after start only the newer one is left, as
        // the row list below shows.
        for (age in listOf(8 * day, day)) db.execSQL("INSERT INTO trace_data (order_id, lat, time) VALUES (1, 0, ?)", arrayOf(System.currentTimeMillis() - age))
        ShadowSettings.setCanDrawOverlays(true)
        val service = start()
        // The service runs in the foreground with notification id 2022.
        assertEquals(2022, shadowOf(service).lastForegroundNotificationId)
        val overlay = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // With overlays allowed, the service adds one window view.
        assertEquals(1, overlay.views.size)
        feed(fix(31.0, 1f)) { "7 r1 31.0 gps" in rows() }
        assertEquals(listOf("1 null 0.0 null", "7 r1 31.0 gps"), rows())

        // The stop intent ends the foreground state, stops the service and removes the overlay
        // view.
        controller.withIntent(intent("stop")).startCommand(0, 2)
        assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
        assertEquals(0, overlay.views.size)
    }

    @Test
    fun fixesAreFilteredAndSetThePeriodBySpeedBand() {
        val service = start()
        // requestLocPeriod is private and read through reflection; it holds the timer period in
        // milliseconds picked from the last fix's speed.
        val period = BackgroundService::class.java.getDeclaredField("requestLocPeriod").apply { isAccessible = true }
        // Each speed is in another band, so the timer restarts at once for the next fix.
        listOf(
            fix(31.0, 5f) to 10_000L, // first fix: stored
            fix(31.0002, 0f) to 5_000L, // 22 m away, not moving
            fix(31.0002, 12f, 80f) to 15_000L, // 22 m away, 80 m accuracy
            fix(31.00004, 20f) to 20_000L, // 4 m away
            fix(31.0002, 30f) to 30_000L, // stored
        ).forEach { (fix, band) -> feed(fix) { period.getLong(service) == band } }
        // Only the first and last fixes are stored: the still, the 80 m accuracy and the 4 m fixes
        // are dropped, yet each of them still set its band.
        assertEquals(listOf("7 r1 31.0 gps", "7 r1 31.0002 gps"), rows())

        // Destroyed while a fix is in flight: its new band starts no timer.
        controller.destroy()
        // Called by hand after destroy, as a late fix would be; the timer field must stay null.
        service.adjustPeriodBySpeed(1f)
        assertNull(BackgroundService::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(service))
    }

    @Test
    fun aFailedGpsFixSwitchesToTheNetworkProvider() {
        // With GPS off and network on, the stored row records the network provider.
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        start()
        feed(fix(31.0, 1f, provider = NETWORK_PROVIDER)) { rows().isNotEmpty() }
        assertEquals(listOf("7 r1 31.0 network"), rows())
    }
}
