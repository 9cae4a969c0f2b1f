/*
 * Drives three method channels of a freshly set-up MainActivity through its Flutter engine's Dart
 * executor and checks the platform side effects in Robolectric shadows. The tlog test sends two
 * log calls and reads them back from ShadowLog; the whitelist test first sees the
 * battery-optimization settings request, then flips the shadow PowerManager and expects no second
 * request.
 */
package cn.dorvazo.chuxing

import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import cn.dorvazo.chuxing.example.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppPluginsTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own activity and
     * engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor

    @Test
    fun tlogWritesTheMessageAtItsLevel() {
        val tlog = "com.mputao.chuxing/tlog"
        for ((level, message) in listOf(4 to "gps lost", 1 to "gps back")) {
            val args = hashMapOf("level" to level, "model" to "trip", "tag" to "gps", "message" to message)
            assertEquals("success", dart.call(tlog, "log", args).value)
        }
        // Level 4 comes back as Log.ERROR and level 1 as Log.DEBUG, in call order, and the tag
        // joins model and tag with a dash: trip and gps give trip-gps.
        assertEquals(listOf(Log.ERROR to "gps lost", Log.DEBUG to "gps back"),
            ShadowLog.getLogsForTag("trip-gps").map { it.type to it.msg })
        assertEquals("success", dart.call(tlog, "uploadLog", hashMapOf("comment" to "slow")).value)
    }

    @Test
    fun whiteListAsksOnceAndBackPressedMovesTheTaskBack() {
        val whitelist = "com.mputao.chuxing/whitelist"
        // While optimizations are not ignored, the call answers false and opens the system request
        // screen for this package.
        assertEquals(false, dart.call(whitelist, "requestIgnoreBatteryOptimizations").value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:cn.dorvazo.chuxing", intent.dataString)

        shadowOf(activity.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals(true, dart.call(whitelist, "isIgnoringBatteryOptimizations").value)
        assertEquals(true, dart.call(whitelist, "requestIgnoreBatteryOptimizations").value)
        // Once optimizations are ignored, the request answers true without starting the settings
        // screen again.
        assertNull(shadowOf(activity).nextStartedActivity)

        assertEquals(true, dart.call("com.mputao.chuxing/backpressed", "moveTaskToBack").value)
    }
}
