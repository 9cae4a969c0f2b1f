/*
 * Exposes Baidu map search to Flutter: reverse geocoding, driving route planning and place
 * suggestions. Every request arrives on one method channel and onMethodCall dispatches it by
 * method name. Reverse geocoding answers through the call's own Result. Route and suggestion
 * searches reply "OK" at once and send their results later as events to every non-null sink in
 * eventSinks. A sink appears only after registerEvent opens an event channel for an id and the
 * Dart side starts listening on it. The route and suggestion searchers are created on first use,
 * shared by later calls, and released by destroy.
 */
package com.github.alrador.on_map.search

import android.content.Context
import android.util.Log
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.route.BikingRouteResult
import com.baidu.mapapi.search.route.DrivingRouteLine
import com.baidu.mapapi.search.route.DrivingRoutePlanOption
import com.baidu.mapapi.search.route.DrivingRouteResult
import com.baidu.mapapi.search.route.IndoorRouteResult
import com.baidu.mapapi.search.route.MassTransitRouteResult
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener
import com.baidu.mapapi.search.route.PlanNode
import com.baidu.mapapi.search.route.RoutePlanSearch
import com.baidu.mapapi.search.route.TransitRouteResult
import com.baidu.mapapi.search.route.WalkingRouteResult
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.github.alrador.on_map.comm.toFieldJson
import com.github.alrador.on_map.data.UnifiedONMapViewResponse
import com.github.alrador.on_map.map.UnifiedONMapLatLng
import com.github.alrador.on_map.map.UnifiedONMapLocation
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The per-listener channel name is this string with the registered id appended directly, with no
 * separator.
 */
const val EVENT_CHANNEL_ON_MAP_SEARCH = "com.alrador.onmap/event/ONMapSearch"
const val METHOD_CHANNEL_ON_MAP_SEARCH = "com.alrador.onmap/method/ONMapSearch"

class ONMapSearch(val context: Context, val messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {

    companion object {
        private const val METHOD_DESTROY = "destroy"

        private const val METHOD_REVERSE_GEO_CODE = "reverseGeoCode"

        private const val METHOD_SEARCH_ROUTES = "searchRoutes"
        private const val METHOD_SEARCH_SUGGESTION = "searchSuggestion"

        private const val METHOD_REGISTER_EVENT = "registerEvent"
        private const val METHOD_UNREGISTER_EVENT = "unregisterEvent"
    }

    /**
     * Created by the first searchRoutes call and reused after that; destroy sets it back to null.
     */
    private var mSearch: RoutePlanSearch? = null

    /**
     * Created by the first searchSuggestion call and reused after that; destroy sets it back to
     * null.
     */
    private var mSuggestionSearch: SuggestionSearch? = null

    /**
     * Keyed by registered id. A value is null until the Dart side listens, and again after
     * onCancel or unregisterEvent. Senders skip null values, and entries are never removed.
     */
    private var eventSinks: HashMap<String, EventChannel.EventSink?> = HashMap()

    init {
        eventSinks.clear()
    }

    /**
     * The sink is stored only in onListen, so results that arrive before the Dart side listens are
     * not delivered for this id.
     */
    private fun initEventChannel(id: String) {
        EventChannel(messenger, EVENT_CHANNEL_ON_MAP_SEARCH + id)
                .setStreamHandler(object : EventChannel.StreamHandler {
                    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                        eventSinks[id] = events
                    }

                    override fun onCancel(arguments: Any?) {
                        eventSinks[id] = null
                    }
                })

    }

    /**
     * Uses the messenger passed here, not the constructor property. Until this runs, onMethodCall
     * receives nothing.
     */
    fun initMethodChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHOD_CHANNEL_ON_MAP_SEARCH)
                .setMethodCallHandler(this)
    }

    /**
     * destroy, registerEvent and unregisterEvent reply "OK" even when their arguments are null and
     * they do nothing. Unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments are read as a string-keyed map, and this is null when the call sends none.
        val arguments: HashMap<String, Any>? = call.arguments()
        when (call.method) {
            METHOD_DESTROY -> {
                destroy()
                result.success("OK")
            }
            METHOD_SEARCH_ROUTES -> searchRoutes(arguments, result)
            METHOD_SEARCH_SUGGESTION -> searchSuggestion(arguments, result)
            METHOD_REGISTER_EVENT -> {
                registerEvent(arguments)
                result.success("OK")
            }
            METHOD_UNREGISTER_EVENT -> {
                unregisterEvent(arguments)
                result.success("OK")
            }
            // Unlike the route and suggestion searches, this replies with the actual result
            // instead of "OK".
            METHOD_REVERSE_GEO_CODE -> reverseGeoCode(arguments,result)
            else -> result.notImplemented()
        }
    }

    /**
     * Each call gets its own coder, so calls made before an earlier one answers each get their own
     * reply; the coder is destroyed once it answers. An SDK error replies with an empty string, and
     * a null result gets no reply. lat and lon must arrive as Doubles, or the cast throws.
     */
    private fun reverseGeoCode(params: HashMap<String, Any>?,result: MethodChannel.Result) {
        // With no arguments, the caller gets no reply at all.
        if (params == null) return
        val lat: Double = params["lat"] as Double
        val lon: Double = params["lon"] as Double

        val coder = GeoCoder.newInstance()
        coder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
            override fun onGetGeoCodeResult(p0: GeoCodeResult?) {

            }

            override fun onGetReverseGeoCodeResult(rgc: ReverseGeoCodeResult?) {
                coder.destroy()
                if (rgc == null) return;
                if (rgc.error != SearchResult.ERRORNO.NO_ERROR) {
                    result.success("")
                    return
                }
                // The "key" field takes the name of the first POI in the result, or "" with no POIs.
                result.success(mapOf(
                        "address" to rgc.address,
                        "adcode" to rgc.adcode,
                        "city" to rgc.addressDetail.city,
                        "key" to (rgc.poiList?.firstOrNull()?.name ?: ""),
                        "cityCode" to rgc.cityCode,
                        "province" to rgc.addressDetail.province,
                        "district" to rgc.addressDetail.district,
                        "town" to rgc.addressDetail.town,
                ).toFieldJson())
            }

        })
        // The lookup runs asynchronously, and the listener above replies later through the
        // captured result.
        coder.reverseGeoCode(ReverseGeoCodeOption().location(LatLng(lat, lon)))

    }

    /**
     * Only the sink is cleared; the channel's stream handler stays, so a new onListen for this id
     * stores a sink again.
     */
    private fun unregisterEvent(params: HashMap<String, Any>?) {
        if (params == null) return
        val id: String = params["id"] as String
        eventSinks[id] = null
    }

    /**
     * Only sets up the channel; events for this id flow once Dart listens on it.
     */
    private fun registerEvent(params: HashMap<String, Any>?) {
        if (params == null) return
        val id: String = params["id"] as String
        initEventChannel(id)
    }

    /**
     * Releases the route and suggestion searchers if they were created. Later searches create new
     * ones.
     */
    private fun destroy() {
        mSuggestionSearch?.destroy()
        mSuggestionSearch = null
        mSearch?.destroy()
        mSearch = null

    }

    /**
     * "OK" only acknowledges the request; without two nodes the reply is an error. Driving routes
     * arrive through drivingRouteSearchListener as events.
     */
    private fun searchRoutes(params: HashMap<String, Any>?, result: MethodChannel.Result) {
        // The listener is attached once, when the searcher is created, so repeated calls do not
        // add more listeners.
        if (mSearch == null) {
            mSearch = RoutePlanSearch.newInstance()
            mSearch?.setOnGetRoutePlanResultListener(drivingRouteSearchListener)
        }
        // When params is null, the searcher has already been created before this error reply.
        if (params == null) {
            result.error("nodes < 2", "nodes < 2", null)
            return
        }
        // Each node is a map with "lat" and "lng". Only the first two nodes are used, and any
        // extra nodes are ignored.
        val nodes = params["nodes"] as ArrayList<*>
        if (nodes.size < 2) return result.error("nodes < 2", "nodes < 2", null)
        val start: HashMap<String, Any> = nodes[0] as HashMap<String, Any>
        val terminal: HashMap<String, Any> = nodes[1] as HashMap<String, Any>
        // Going through toString accepts any numeric type: an Int 30 becomes "30" and then 30.0. A
        // missing key becomes "null", which throws NumberFormatException.
        val startNode = RouteSearchNode(start["lat"].toString().toDouble(),start["lng"].toString().toDouble())
        val terminalNode = RouteSearchNode(terminal["lat"].toString().toDouble(),terminal["lng"].toString().toDouble())
        // Starts an asynchronous search whose outcome is sent as events by
        // drivingRouteSearchListener.
        mSearch?.drivingSearch(DrivingRoutePlanOption()
                .from(PlanNode.withLocation(LatLng(startNode.lat, startNode.lng)))
                .to(PlanNode.withLocation(LatLng(terminalNode.lat, terminalNode.lng))))
        result.success("OK")
    }

    /**
     * With null params, the caller gets no reply. keyword and city must both be Strings, or the
     * cast throws.
     */
    private fun searchSuggestion(params: HashMap<String, Any>?, result: MethodChannel.Result) {
        if (mSuggestionSearch == null) {
            mSuggestionSearch = SuggestionSearch.newInstance()
            mSuggestionSearch?.setOnGetSuggestionResultListener(suggestionSearchListener)
        }
        if (params == null) {
            return
        }
        val keyword = params["keyword"] as String
        val city = params["city"] as String
        // The suggestions are sent later as events through suggestionSearchListener.
        mSuggestionSearch?.requestSuggestion(SuggestionSearchOption().city(city).keyword(keyword))
        result.success("OK")
    }

    /**
     * Entries without a point are skipped. A null result or an empty result still sends an event,
     * with an empty list. A null key makes the !! throw. The fields the SDK does not supply are
     * filled with zeros and empty strings.
     */
    private val suggestionSearchListener: OnGetSuggestionResultListener = OnGetSuggestionResultListener { suggestionResult ->
        val suggestions = ArrayList<UnifiedONMapLocation>()
        if (suggestionResult != null) {
            val allSuggestions = suggestionResult.allSuggestions
            if (allSuggestions != null) {
                for (info in allSuggestions) {
                    if (info?.pt == null) {
                        continue
                    }
                    suggestions.add(UnifiedONMapLocation(
                            info.address,
                            info.city,
                            info.key!!,
                            info.pt.latitude,
                            info.pt.longitude,
                            0F,
                            "",
                            "",
                            0,
                            0F,
                            0.0,
                            0F
                    ))
                }
            }
        }
        // The same payload goes to every listening id, whichever caller asked.
        val data = UnifiedONMapViewResponse("onGetSuggestionResult", suggestions)
        for (sink in eventSinks.values) {
            if (sink == null) continue
            sink.success(data.toFieldJson())
        }
    }

    /**
     * Only driving results produce events; the other route callbacks do nothing.
     */
    private val drivingRouteSearchListener = object : OnGetRoutePlanResultListener {
        override fun onGetWalkingRouteResult(result: WalkingRouteResult?) {
        }

        override fun onGetTransitRouteResult(result: TransitRouteResult?) {
        }

        override fun onGetMassTransitRouteResult(result: MassTransitRouteResult?) {
        }

        override fun onGetDrivingRouteResult(result: DrivingRouteResult?) {
            // Logs at error level on every driving callback, including successful ones.
            Log.e("onGetDrivingRouteResult", "error:" + result?.error)

            if (result == null) return

            // A not-found result sends no event, so Dart listeners hear nothing for that search.
            if (SearchResult.ERRORNO.RESULT_NOT_FOUND == result.error) return;

            Log.e("onGetDrivingRouteResult", "size:" + result.routeLines?.size)

            // Failed searches may carry no route lines; those fall through to the error response
            if ((result.routeLines?.size ?: 0) > 0) {
                // Each SDK route line keeps its distance and duration. Each step keeps its
                // distance, duration and waypoints, while step names and line titles are left
                // empty.
                val lines: MutableList<UnifiedDrivingRouteLine> = mutableListOf();

                result.routeLines.forEach { line ->
                    val allSteps: List<UnifiedRouteStep> = line.allStep.map { step: DrivingRouteLine.DrivingStep ->

                        UnifiedRouteStep(distance = step.distance, duration = step.duration, wayPoints = step.wayPoints.map {
                            UnifiedONMapLatLng(it.latitude, it.longitude)
                        }, name = "")
                    }
                    // The endpoints take their coordinates and titles from the SDK line's starting
                    // and terminal nodes.
                    val starting = UnifiedRouteNode(UnifiedONMapLatLng(line.starting.location.latitude, line.starting.location.longitude), line.starting.title)
                    val terminal = UnifiedRouteNode(UnifiedONMapLatLng(line.terminal.location.latitude, line.terminal.location.longitude), line.terminal.title)

                    lines.add(UnifiedDrivingRouteLine(
                            distance = line.distance,
                            duration = line.duration,
                            allStep = allSteps,
                            start = starting,
                            terminal = terminal,
                            title = ""
                    ))
                }
                Log.e("onGetDrivingRouteResult", "lines:${lines.toFieldJson()}" )
                val data = UnifiedONMapViewResponse("onGetDrivingRouteResult", lines)

                eventSinks.values.forEach {
                    it?.success(data.toFieldJson())
                }
            } else {
                // Here the data field carries the SDK error value instead of a list of lines, so
                // listeners must check the payload's type.
                val data = UnifiedONMapViewResponse("onGetDrivingRouteResult", result.error)

                eventSinks.values.forEach {
                    it?.success(data.toFieldJson())
                }
            }


        }

        override fun onGetIndoorRouteResult(result: IndoorRouteResult?) {
        }

        override fun onGetBikingRouteResult(result: BikingRouteResult?) {
        }
    }


}
