/*
 * Tests the map platform view through per-view channels whose names end in the view id given to
 * the factory, here 7. The tests drive position, zoom, overlays, a moving marker and the
 * orientation sensor. They read results both from the map object behind the view and from JSON
 * events on the view's event channel. The orientation sensor is added to the shadow SensorManager
 * before the view is created, and view.dispose runs after every test, so no listener outlives its
 * test.
 */
package com.github.alrador.on_map.map

import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import cn.dorvazo.chuxing.MainActivity
import cn.dorvazo.chuxing.example.call
import cn.dorvazo.chuxing.example.listen
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ONMapViewTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor
    /**
     * also runs the sensor setup and passes the activity on unchanged; id 7 gives the channel
     * suffixes below, and null means no creation arguments.
     */
    private val view = activity.also {
        // the device's orientation sensor, which turns the view's location arrow
        shadowOf(it.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
    }.flutterEngine.platformViewRegistry.getFactory("com.alrador.onmap/view/ONMapView").create(activity, 7, null)
    /**
     * The view is cast to the texture map view so tests can read the map state directly.
     */
    private val map = (view.view as TextureMapView).map
    private val events = dart.listen("com.alrador.onmap/event/ONMapView7")

    /**
     * Each pair becomes one entry of the argument map, so call("setZoomLevel", "zoom" to 17) sends
     * {zoom: 17}.
     */
    private fun call(method: String, vararg args: Pair<String, Any>) =
        dart.call("com.alrador.onmap/method/ONMapView7", method, hashMapOf(*args)).value

    private fun event(i: Int) = JSONObject(events.values[i] as String)

    /**
     * tag is spliced in before the closing brace, so it must begin with a comma; the empty default
     * gives a plain marker.
     */
    private fun marker(lat: Double, tag: String = "") =
        """{"lat":$lat,"lon":118.3,"title":"","icon":"images/marker.png","zIndex":1$tag}"""

    private fun line(select: Boolean) = """{"points":[{"latitude":31.3,"longitude":118.3},{"latitude":31.4,"longitude":118.4}],
        "width":10,"color":"#ff0000ff","customTexture":"images/line_texture.png","needConvert":false,"isSelect":$select}"""

    @After
    fun dispose() = view.dispose()

    @Test
    fun methodsMoveTheMapAndSendEvents() {
        // A 1080 by 1920 layout puts the centre at 540, 960, which is why the status event reports
        // targetScreen y as 960.
        view.view.layout(0, 0, 1080, 1920)
        // Moving the centre sets the map target and sends onMapStatusChangeFinish, whose data
        // holds the reverse-geocoded place.
        assertEquals("OK", call("setMapCenter", "lat" to 31.3466, "lon" to 118.4105))
        assertEquals(LatLng(31.3466, 118.4105), map.mapStatus.target)
        assertEquals("onMapStatusChangeFinish", event(0).getString("event"))
        with(event(0).getJSONObject("data")) {
            assertEquals("芜湖站", getString("address"))
            assertEquals("芜湖市", getString("city"))
            assertEquals("安徽省芜湖市镜湖区北京东路", getString("detailAddress"))
            assertEquals(960, getJSONObject("targetScreen").getInt("y"))
        }

        // Besides moving the map, this sets the zoom and the location data's latitude.
        assertEquals("OK", call("setMapCenterCoor", "lat" to 31.34, "lon" to 118.38, "zoom" to 15, "city" to "北京"))
        assertEquals(15f, map.mapStatus.zoom)
        assertEquals(31.34, map.locationData.latitude, 0.0)
        // Sets the location data and also moves the map target to the same point.
        assertEquals("OK", call("setMyLocationData", "lat" to 31.35, "lon" to 118.39, "city" to "芜湖"))
        assertEquals(LatLng(31.35, 118.39), map.mapStatus.target)
        assertEquals(118.39, map.locationData.longitude, 0.0)
        assertEquals("OK", call("setZoomLevel", "zoom" to 17))
        assertEquals(17f, map.mapStatus.zoom)
        call("targetScreen", "x" to 10, "y" to 20)
        assertEquals(Point(10, 20), map.mapStatus.targetScreen)
        val points = """[{"latitude":30.0,"longitude":118.0},{"latitude":39.0,"longitude":118.0},{"latitude":32.0,"longitude":120.0}]"""
        // With all false only the first and last points frame the span, so (30, 118) and (32, 120)
        // centre on (31, 119); with all true the full bounds 30 to 39 by 118 to 120 centre on
        // (34.5, 119), and the wider span lowers the zoom below 17.
        assertEquals("OK", call("zoomToSpan", "points" to points, "needConvert" to false, "all" to false))
        assertEquals(LatLng(31.0, 119.0), map.mapStatus.target) // first and last point only
        call("zoomToSpan", "points" to points, "needConvert" to false, "all" to true)
        assertEquals(LatLng(34.5, 119.0), map.mapStatus.target)
        assertTrue(map.mapStatus.zoom < 17f)
        assertEquals("OK", call("setTraffic", "traffic" to true))
        assertTrue(map.isTrafficEnabled)
        // These three take no arguments and still reply OK.
        listOf("onResume", "onPause", "convertCoordinate").forEach { assertEquals("OK", call(it)) }

        assertEquals("OK", call("searchSuggestion", "keyword" to "方特")) // in the city last set
        // The suggestion is the newest event, and its data is an array whose first element carries
        // the key.
        val suggestion = event(events.values.size - 1)
        assertEquals("onGetSuggestionResult", suggestion.getString("event"))
        assertEquals("芜湖方特欢乐世界", suggestion.getJSONArray("data").getJSONObject(0).getString("key"))
    }

    @Test
    fun overlaysAndClearFlags() {
        // Extra fields spliced into the marker JSON turn on the info label; colours are ARGB hex
        // strings.
        val tag = ""","hasTag":true,"infoTag":"t","infoTagDetail":"d","infoTitle":"x","infoTagColor":"#ff4CD17A",
            "infoTagDetailColor":"#ff666666","infoTagBackgroundColor":"#264CD17A","infoTitleColor":"#ff666666","infoOffsetY":-150"""
        // moveToCenter true also moves the map target to the marker.
        call("addMarker", "markerOptions" to marker(31.3, tag), "clear" to false, "moveToCenter" to true)
        assertEquals(2, map.overlays.size) // label and icon
        assertEquals(LatLng(31.3, 118.3), map.mapStatus.target)

        assertEquals("OK", call("addPolyline", "options" to line(true), "clear" to false))
        call("addPolyline", "options" to line(false), "clear" to true)
        call("addPolyline", "options" to line(false), "clear" to true) // replaces the one before only
        // The selected line, added with clear false, is kept with its texture and width 10. The
        // unselected line ends with width 5 although its options say 10, and its colour is the hex
        // string read as ARGB.
        val lines = map.overlays.filterIsInstance<Polyline>()
        assertEquals(2, lines.size)
        assertNotNull(lines[0].customTexture)
        assertEquals(10, lines[0].width)
        assertEquals(5, lines[1].width)
        assertEquals(0xff0000ff.toInt(), lines[1].color)

        // Every overlay now casts to Marker, so clear true removed the label and both polylines
        // too.
        assertEquals("OK", call("addMarkers", "markerOptionsList" to "[${marker(31.1)},${marker(31.2)}]", "clear" to true, "moveToCenter" to false))
        assertEquals(listOf(31.1, 31.2), map.overlays.map { (it as Marker).position.latitude })
        // clear true on a single marker likewise leaves only that marker.
        assertEquals("OK", call("addMarker", "markerOptions" to marker(31.4), "clear" to true, "moveToCenter" to false))
        assertEquals(listOf(31.4), map.overlays.map { (it as Marker).position.latitude })
        assertEquals("OK", call("clearMap"))
        assertTrue(map.overlays.isEmpty())
    }

    @Test
    fun moveMarkerFollowsValidPoints() {
        // The marker's own position is replaced by from, so marker(0.0) serves only as a style.
        fun move(from: String, to: String) = call("addMoveMarkerPoints", "markerOptions" to marker(0.0), "from" to from, "to" to to)
        // A from point with latitude 0 adds no marker at all.
        move("""{"latitude":0.0,"longitude":118.3}""", """{"latitude":31.3001,"longitude":118.3001}""")
        assertTrue(map.overlays.isEmpty())

        // A valid step of equal latitude and longitude adds one flat marker rotated -45 degrees.
        move("""{"latitude":31.3,"longitude":118.3}""", """{"latitude":31.3001,"longitude":118.3001}""")
        val moving = map.overlays.single() as Marker
        assertTrue(moving.isFlat)
        assertEquals(-45f, moving.rotate) // heading north-east
        // Polls for up to 10 s of real time, 50 ms per round, idling the main looper each round,
        // until the marker nearly reaches the end point.
        val end = System.currentTimeMillis() + 10_000
        while (moving.position.latitude < 31.30009 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        call("stopMoveMarker")
        // After stopMoveMarker the marker rests within 0.00001 of the to point.
        assertEquals(31.3001, moving.position.latitude, 0.00001)
        assertEquals(118.3001, moving.position.longitude, 0.00001)
    }

    @Test
    fun everyMethodReplies() {
        // Each of these replies OK, including a move whose from and to are the same point.
        assertEquals("OK", call("addMarker", "markerOptions" to marker(31.3), "clear" to false, "moveToCenter" to false))
        assertEquals("OK", call("targetScreen", "x" to 10, "y" to 20))
        val to = """{"latitude":31.3001,"longitude":118.3001}"""
        assertEquals("OK", call("addMoveMarkerPoints", "markerOptions" to marker(0.0), "from" to to, "to" to to))
        assertEquals("OK", call("stopMoveMarker"))
        assertTrue(dart.call("com.alrador.onmap/method/ONMapView7", "nope").notImplemented)
    }

    @Test
    fun emptyPoiListGivesNoName() {
        call("setMapCenter", "lat" to 31.30, "lon" to 118.40) // over 1 km from any place
        // A place with no nearby POI gets an empty address string rather than a missing key.
        assertEquals("", event(0).getJSONObject("data").getString("address"))
    }

    @Test
    fun orientationSensor() {
        val sensors = activity.getSystemService(SensorManager::class.java)
        call("setMyLocationData", "lat" to 31.35, "lon" to 118.39, "city" to "芜湖")
        listOf(10f, 10.6f, 11.2f).forEach { // a slow turn adds up
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(floatArrayOf(it, 0f, 0f)).build())
        }
        // Each step is only 0.6 degrees, yet the direction ends at the last reading, 11.2.
        assertEquals(11.2f, map.locationData.direction)

        // After dispose, a full pause, stop, start and resume of the activity must not register
        // the sensor listener again.
        view.dispose()
        controller.pause().stop().start().resume()
        assertTrue(shadowOf(sensors).listeners.isEmpty())

        // With the sensor removed, a new view with id 8 is still created as a map view.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
        val noSensor = activity.flutterEngine.platformViewRegistry.getFactory("com.alrador.onmap/view/ONMapView").create(activity, 8, null)
        assertTrue(noSensor.view is TextureMapView)
        noSensor.dispose()
    }
}
