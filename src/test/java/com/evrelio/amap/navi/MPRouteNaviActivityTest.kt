/*
 * Tests the custom route navigation activity that navi#showRouteActivity opens. It covers the
 * activity's method channel, the floating button and panel, the confirmation dialogs in front of
 * each panel button, lifecycle events and the SDK callbacks forwarded to Dart. Field order
 * matters: the Flutter activity and the event listener must exist before the route activity is
 * built from the intent that call produces, so the onResume sent during setup is recorded. Each
 * event is a JSON string whose event field names it and whose data field carries any payload.
 */
package com.evrelio.amap.navi

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import cn.dorvazo.chuxing.MainActivity
import cn.dorvazo.chuxing.example.call
import cn.dorvazo.chuxing.example.listen
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviLatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MPRouteNaviActivityTest {
    private val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    /**
     * Attached before route is built, which is what lets lifecycleEventsAndBackKey find onResume
     * among the events.
     */
    private val events = dart.listen("com.evrelio/amap/event/navi")
    /**
     * Property initialisers run in declaration order and routeIntent() runs inside this one, so
     * dart must be set above it or the call fails on null.
     */
    private val route = Robolectric.buildActivity(MPRouteNaviActivity::class.java, routeIntent()).setup()
    private val activity = route.get()

    /** The intent navi#showRouteActivity asks Android to open. */
    private fun routeIntent(): Intent {
        val poi = { lat: Double -> hashMapOf("latitude" to lat, "longitude" to 114.3, "address" to "P") }
        dart.call("com.evrelio/amap/method/navi", "navi#showRouteActivity",
            hashMapOf("from" to poi(30.5), "to" to poi(30.6), "wayPoints" to arrayListOf<Any>(), "pageType" to 2))
        // The intent the call queued is taken from the queue, so Robolectric builds the activity
        // from exactly that intent under the test's control.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /**
     * The text always goes under the key text and is null when omitted, as for addViews and
     * exitNavi.
     */
    private fun method(name: String, text: String? = null) =
        dart.call("com.evrelio/amap/method/MPRouteNavi", name, hashMapOf("text" to text)).value

    /**
     * Reduces every recorded event to its event name in arrival order; a value that is not a JSON
     * string makes it throw.
     */
    private fun sent() = events.values.map { JSONObject(it as String).getString("event") }

    /**
     * Clicks the given button of the most recently shown dialog, then drains the main looper so
     * work posted by the click has run before the next assertion.
     */
    private fun answerDialog(which: Int) {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun methodsChangeViewsAndAddViews() {
        // Each setter gets its own method name as text, so a method wired to the wrong view shows
        // up as a wrong name in that view.
        mapOf("setDistance" to activity.distanceTextView, "setPrice" to activity.priceTextView,
            "setHeaderTitle" to activity.headerTitle, "setStartText" to activity.startTextView,
            "setDataText" to activity.dataValueTextView, "setEndText" to activity.endTextView).forEach { (name, view) ->
            assertEquals("success", method(name, name))
            assertEquals(name, view.text.toString())
        }
        // The float view root has no parent until addViews attaches it, and addViews attaches the
        // panel as well.
        assertNull(activity.floatViewRoot.parent)
        assertEquals("success", method("addViews"))
        assertNotNull(activity.floatViewRoot.parent)
        assertNotNull(activity.panelView.parent)
        assertTrue(dart.call("com.evrelio/amap/method/MPRouteNavi", "nope").notImplemented)
        assertEquals("success", method("exitNavi"))
        // exitNavi replies and then finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun floatButtonOpensPanelHeaderAndBackgroundClose() {
        // The first click opens the panel; a second click on the float view and a click on the
        // panel body both leave it open.
        activity.floatView.performClick()
        assertNotNull(activity.panelView.parent)
        activity.floatView.performClick()
        activity.panel.performClick()
        assertNotNull(activity.panelView.parent)
        // A header click closes the panel, a second header click on the closed panel is harmless,
        // and after reopening, a click on the background closes it too.
        activity.panelHeader.performClick()
        assertNull(activity.panelView.parent)
        activity.panelHeader.performClick()
        activity.floatView.performClick()
        activity.panelBackground.performClick()
        assertNull(activity.panelView.parent)
    }

    @Test
    fun panelButtonsSendEventsOnlyAfterConfirm() {
        // Drops events sent during setup, such as onResume, so sent() sees only what the buttons
        // send.
        events.values.clear()
        listOf(activity.cancelBtn to "onCancelClick", activity.finishBtn to "onFinishClick",
            activity.desBtn to "onDesClick").forEach { (button, event) ->
            button.performClick()
            // Declining sends nothing; the same button is then pressed again and confirmed, which
            // sends exactly its one event.
            answerDialog(BUTTON_NEGATIVE)
            assertEquals(listOf<String>(), sent())
            button.performClick()
            answerDialog(BUTTON_POSITIVE)
            assertEquals(listOf(event), sent())
            // Cleared each round so the next button's list is compared on its own.
            events.values.clear()
        }
        // The destination background sends its event at once, with no dialog.
        activity.endBg.performClick()
        assertEquals(listOf("clickDestinationAddress"), sent())
    }

    @Test
    fun lifecycleEventsAndBackKey() {
        assertTrue(sent().contains("onResume"))
        // A full back press, key down then up, leaves the activity running.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
        // Views are attached here so destroy has something to detach, checked at the end.
        method("addViews")
        events.values.clear()
        // Pausing sends nothing and stopping sends only onStop.
        route.pause().stop()
        assertEquals(listOf("onStop"), sent())
        route.destroy()
        // onDestroy is the last event, and destroy detaches both the float root and the panel.
        assertEquals("onDestroy", sent().last())
        assertNull(activity.floatViewRoot.parent)
        assertNull(activity.panelView.parent)
    }

    @Test
    fun naviEventHandlerCallbacksReachDart() {
        // The handler installed during setup; each callback below is called directly, as the SDK
        // would.
        val sdk = AmapNaviPage.getInstance().callback
        events.values.clear()
        sdk.onInitNaviFailure()
        sdk.onGetNavigationText("左转")
        sdk.onLocationChange(AMapNaviLocation().apply { coord = NaviLatLng(30.5, 114.3) })
        // A null location sends nothing, and only one of the two onExitPage calls with 2 and 3
        // sends an event, so 19 calls yield 17 events.
        sdk.onLocationChange(null)
        sdk.onArriveDestination(false)
        sdk.onStartNavi(1)
        sdk.onCalculateRouteSuccess(intArrayOf(1))
        sdk.onCalculateRouteFailure(3)
        sdk.onStopSpeaking()
        sdk.onReCalculateRoute(2)
        sdk.onExitPage(2)
        sdk.onExitPage(3)
        sdk.onStrategyChanged(4)
        sdk.onArrivedWayPoint(5)
        sdk.onMapTypeChanged(6)
        sdk.onNaviDirectionChanged(7)
        sdk.onDayAndNightModeChanged(8)
        sdk.onBroadcastModeChanged(9)
        sdk.onScaleAutoChanged(true)
        assertEquals(listOf("onInitNaviFailure", "onGetNavigationText", "onLocationChange", "onArriveDestination",
            "onStartNavi", "onCalculateRouteSuccess", "onCalculateRouteFailure", "onStopSpeaking", "onReCalculateRoute",
            "onExitPage", "onStrategyChanged", "onArrivedWayPoint", "onMapTypeChanged", "onNaviDirectionChanged",
            "onDayAndNightModeChanged", "onBroadcastModeChanged", "onScaleAutoChanged"), sent())
        // Payload shapes follow the callback: text stays a string, a location becomes an object
        // with latitude, and a number stays an int, as index 15, onBroadcastModeChanged, carries
        // 9.
        assertEquals("左转", JSONObject(events.values[1] as String).getString("data"))
        assertEquals(30.5, JSONObject(events.values[2] as String).getJSONObject("data").getDouble("latitude"), 0.0)
        assertEquals(9, JSONObject(events.values[15] as String).getInt("data"))
        // The companion flag is true after this sequence of callbacks.
        assertTrue(MPRouteNaviActivity.hasStartNav)
        events.values.clear()
        // onExitPage with 1 clears the flag and finishes the activity without sending any event.
        sdk.onExitPage(1)
        assertFalse(MPRouteNaviActivity.hasStartNav)
        assertTrue(activity.isFinishing)
        assertEquals(listOf<String>(), sent())
    }
}
