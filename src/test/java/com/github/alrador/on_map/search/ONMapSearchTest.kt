/*
 * Tests the search channel. Reverse geocoding answers in the reply itself, while suggestion and
 * driving-route searches send their results as events on channels named per registered id.
 * registerEvent must be called before listening on the channel named with that id, and each result
 * reaches every id still registered. After destroy, the next searches still run and send their
 * results.
 */
package com.github.alrador.on_map.search

import cn.dorvazo.chuxing.MainActivity
import cn.dorvazo.chuxing.example.call
import cn.dorvazo.chuxing.example.listen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ONMapSearchTest {
    private val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor

    private fun call(method: String, args: Any? = null) = dart.call("com.alrador.onmap/method/ONMapSearch", method, args)

    /**
     * Registers the id, then listens on the channel whose name ends in it; both must happen before
     * any search.
     */
    private fun register(id: String) = call("registerEvent", hashMapOf("id" to id)).let { dart.listen("com.alrador.onmap/event/ONMapSearch$id") }

    /**
     * Flat numbers are paired into lat and lng nodes, so four values give two nodes; with an odd
     * count chunked(2) leaves a one-element chunk and it[1] fails.
     */
    private fun route(vararg points: Double) =
        call("searchRoutes", hashMapOf("nodes" to points.toList().chunked(2).mapTo(ArrayList()) { hashMapOf("lat" to it[0], "lng" to it[1]) }))

    @Test
    fun searchesAnswerAndSendEventsToRegisteredIds() {
        // The reply is a JSON string carrying key, city and a numeric adcode.
        val place = JSONObject(call("reverseGeoCode", hashMapOf("lat" to 31.3466, "lon" to 118.4105)).value as String)
        assertEquals("芜湖站", place.getString("key"))
        assertEquals("芜湖市", place.getString("city"))
        assertEquals(340202, place.getInt("adcode"))
        // over 1 km from any place: the address but no POI
        assertEquals("", JSONObject(call("reverseGeoCode", hashMapOf("lat" to 31.30, "lon" to 118.40)).value as String).getString("key"))

        val a = register("a")
        val b = register("b")
        assertEquals("OK", call("searchSuggestion", hashMapOf("keyword" to "方特", "city" to "芜湖")).value)
        // Both a and b are registered, so b receives the suggestion, and a does as well, as the
        // later count of two shows.
        val suggestion = JSONObject(b.values.single() as String)
        assertEquals("onGetSuggestionResult", suggestion.getString("event"))
        assertEquals("芜湖方特欢乐世界", suggestion.getJSONArray("data").getJSONObject(0).getString("key"))

        call("unregisterEvent", hashMapOf("id" to "b"))
        // With b unregistered, the route result goes only to a.
        assertEquals("OK", route(31.34659, 118.41047, 31.38793, 118.39681).value)
        // The route event's data is an array of lines, the first giving distance and terminal.
        val line = JSONObject(a.values.last() as String).getJSONArray("data").getJSONObject(0)
        assertEquals("onGetDrivingRouteResult", JSONObject(a.values.last() as String).getString("event"))
        assertEquals(4776, line.getInt("distance"))
        assertEquals("芜湖方特欢乐世界", line.getJSONObject("terminal").getString("title"))
        // a holds the suggestion and the route while b keeps only the suggestion.
        assertEquals(2, a.values.size)
        assertEquals(1, b.values.size)

        call("destroy") // later searches get new searchers
        call("searchSuggestion", hashMapOf("keyword" to "方特", "city" to "芜湖"))
        route(31.34659, 118.41047, 31.38793, 118.39681)
        // Both searches after destroy still reach a, in the order they were made.
        assertEquals(listOf("onGetSuggestionResult", "onGetDrivingRouteResult"), a.values.drop(2).map { JSONObject(it as String).getString("event") })
    }

    @Test
    fun failedSearchesAnswerEmptyOrSendNothing() {
        // A point with no result replies with an empty string.
        assertEquals("", call("reverseGeoCode", hashMapOf("lat" to 0.5, "lon" to 0.5)).value)
        val a = register("a")
        route(31.34659, 118.41047) // fewer than two nodes
        route(31.34659, 118.41047, 0.5, 0.5) // not found
        // Neither a one-node route nor a route to a point with no result sends anything to a
        // registered id.
        assertTrue(a.values.isEmpty())
    }
}
