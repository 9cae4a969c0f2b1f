/*
 * Checks that HWLocationService.request answers with the next location fix, or null. The helper
 * starts the request on an unconfined coroutine, so it runs up to its first suspension at once,
 * then feeds one simulated GPS fix and idles the main looper to deliver it. The test then runs
 * through the cases one after another: a normal fix, the same fix after the build manufacturer
 * changes, a fix at 0,0, and no providers at all.
 */
package cn.dorvazo.chuxing.hwservice.location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import cn.dorvazo.chuxing.model.TraceLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HWLocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    private fun request(lat: Double?): TraceLocation? {
        // A marker that is not a TraceLocation: if the coroutine never finished, the cast below
        // fails instead of quietly returning null.
        var answer: Any? = "none"
        CoroutineScope(Dispatchers.Unconfined).launch { answer = HWLocationService.instance.request(app) }
        // With lat null no fix is sent, which covers the case where no provider can answer.
        lat?.let { locations.simulateLocation(Location(GPS_PROVIDER).apply { latitude = it; longitude = it }) }
        shadowOf(Looper.getMainLooper()).idle()
        return answer as TraceLocation?
    }

    @Test
    fun requestAnswersTheNextFixOrNull() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Fine location is granted first; with the default build manufacturer, the fix is answered
        // with isHWLocation false.
        assertEquals(31.0 to false, request(31.0)!!.let { it.lat to it.isHWLocation })
        // Changing the build manufacturer turns isHWLocation true for the same fix.
        ShadowBuild.setManufacturer("HUAWEI")
        assertEquals(31.0 to true, request(31.0)!!.let { it.lat to it.isHWLocation })
        // A fix at latitude and longitude 0 is answered with null.
        assertNull(request(0.0))
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        assertNull(request(null))
    }
}
