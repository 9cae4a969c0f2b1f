/*
 * Exercises MainActivity's bridge to Dart: activity events on an event channel, a
 * picture-in-picture call, the background-location permission flow, and how the map plugin's view
 * factories follow the activity across a configuration change. Each test uses the activity built
 * in the fields. Permission dialogs are answered through answerPermissionDialog, whose result is
 * compared with the expected permission list, so the request itself is checked too. Replies that
 * wait on a dialog are checked as not yet replied before the dialog is answered.
 */
package cn.dorvazo.chuxing

import cn.dorvazo.chuxing.example.answerPermissionDialog
import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.Configuration
import android.location.LocationManager
import cn.dorvazo.chuxing.example.call
import cn.dorvazo.chuxing.example.listen
import com.github.alrador.on_map.OnMapPlugin
import com.github.alrador.on_map.map.ONMapViewFactory
import com.github.alrador.on_map.nav.ONMapNavViewFactory
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The controller is kept so the tests can drive configurationChange and userLeaving on this
     * same activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor

    @Test
    fun activityEventsReachDart() {
        // Listening starts before any event is triggered; the list below expects all four events
        // in the order they were caused.
        val events = dart.listen("com.alrador.onmap/activity")
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        // The aspect ratio 16 by 9 is passed as numerator and denominator; the call answers true
        // and the activity ends up in PiP.
        assertEquals(true, dart.call("cn.meipu/activity", "enterPictureInPictureMode",
            hashMapOf("numerator" to 16, "denominator" to 9)).value)
        assertTrue(activity.isInPictureInPictureMode)
        // Android calls these when the window enters and leaves PiP; Robolectric does not.
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        controller.userLeaving()
        // Each event arrives as a JSON string holding an event name and a data object.
        val json = events.values.map { JSONObject(it as String) }
        assertEquals(
            listOf("onConfigurationChanged", "onEnterPictureInPictureModeChanged",
                "onExitPictureInPictureModeChanged", "onUserLeaveHint"),
            json.map { it.getString("event") })
        // json[0] is the configuration change, and its data carries the new orientation as an int.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, json[0].getJSONObject("data").getInt("orientation"))
    }

    @Test
    fun backgroundLocationPermissionBranches() {
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        val app = shadowOf(activity.application)
        val packages = shadowOf(activity.packageManager)
        fun ask() = dart.call("cn.meipu/activity", "requestBackgroundLocationPermission")
        // Every dialog must list fine, coarse and background location in that order; the grants
        // passed in line up with that order.
        fun answer(vararg grants: Int) = assertEquals(
            listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION),
            activity.answerPermissionDialog(*grants))

        // Location off: no provider enabled.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers off, the call replies false straight away, with no dialog to answer.
        assertEquals(false, ask().value)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        // First request, network provider only: the user grants foreground location only.
        val first = ask()
        // The reply stays open until the permission dialog is answered.
        assertFalse(first.replied)
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED)
        // Foreground location granted but background denied gives false.
        assertEquals(false, first.value)

        // Asked again after a denial; this time the user allows all the time.
        packages.setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, true)
        val again = ask()
        assertFalse(again.replied)
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals(true, again.value)

        // All three permissions are now held, so the call replies true straight away.
        assertEquals(true, ask().value)

        // Revoked, and Android no longer shows a rationale: denied for good, no new request.
        app.denyPermissions(ACCESS_BACKGROUND_LOCATION)
        packages.setShouldShowRequestPermissionRationale(ACCESS_BACKGROUND_LOCATION, false)
        assertEquals(false, ask().value)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mapViewFactoriesTakeTheReattachedActivity() {
        // A separate engine lets the plugin be attached, detached and reattached by hand without
        // touching the activity's own engine.
        val engine = FlutterEngine(activity)
        val plugin = OnMapPlugin().also { engine.plugins.add(it) }
        engine.plugins.attachToActivity { activity }
        // rotated plays the activity recreated after a configuration change.
        val rotated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges { rotated }
        val views = engine.platformViewRegistry
        // Both factories must now hold rotated rather than the first activity, so views made after
        // reattaching use the new activity.
        assertSame(rotated, (views.getFactory("com.alrador.onmap/view/ONMapNavView") as ONMapNavViewFactory).activity)
        assertSame(rotated, (views.getFactory("com.alrador.onmap/view/ONMapView") as ONMapViewFactory).activity)
    }
}
