/*
 * Checks LocationService's shared producer. initProducer starts it, and locations are read from
 * LocationService.channel on an IO coroutine. With GPS off and network on, a network fix is
 * simulated only until the first location is received, so the second receive must be served
 * without any new fix.
 */
package cn.dorvazo.chuxing.service

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    @Test
    fun producerRetriesOnTheOtherProviderThenReusesTheFreshFix() {
        val app = RuntimeEnvironment.getApplication()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        val fix = Location(NETWORK_PROVIDER).apply { latitude = 31.0; longitude = 118.0; time = System.currentTimeMillis() }
        LocationService.initProducer(app)
        val received = Collections.synchronizedList(mutableListOf<Location>())
        val end = System.currentTimeMillis() + 20_000
        // Two receives run on IO while the test thread feeds fixes and idles the main looper.
        CoroutineScope(Dispatchers.IO).launch { repeat(2) { received += LocationService.channel.receive() } }
        while (received.size < 2) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Fixes are simulated only until the first location arrives; after that none are sent.
            if (received.isEmpty()) locations.simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(NETWORK_PROVIDER, received[0].provider)
        // The second receive must be the very same Location object, not a copy of it.
        assertSame(received[0], received[1])
    }
}
