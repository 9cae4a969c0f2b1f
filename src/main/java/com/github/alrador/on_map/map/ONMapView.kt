/*
 * Embeds a map view in a Flutter screen as a platform view and drives it through a method channel
 * and an event channel whose names carry the view id. Calls from Dart move the camera, set the
 * user's position, add markers, info labels and polylines, fit the camera to points, run
 * suggestion searches and animate one moving marker. Results go back as JSON events: a
 * reverse-geocoded address after each camera move, and suggestion lists. The activity lifecycle
 * and a heading sensor feed the map, while a worker thread walks the moving marker along queued
 * point pairs and posts each step to the main looper. destroy tears this shared state down, and
 * getView rebuilds it when the view is asked for again.
 */
package com.github.alrador.on_map.map

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BaiduMapOptions
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener
import com.baidu.mapapi.search.sug.SuggestionResult
import com.baidu.mapapi.search.sug.SuggestionSearch
import com.baidu.mapapi.search.sug.SuggestionSearchOption
import com.baidu.mapapi.utils.CoordinateConverter
import com.github.alrador.on_map.R
import com.github.alrador.on_map.comm.gson
import com.github.alrador.on_map.comm.toFieldJson
import com.github.alrador.on_map.comm.UnifiedAssets
import com.github.alrador.on_map.data.UnifiedONMapViewResponse
import com.google.gson.reflect.TypeToken
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.ConcurrentLinkedDeque

const val NATIVE_VIEW_ON_MAP_VIEW: String = "com.alrador.onmap/view/ONMapView"
/**
 * The method and event channel names are prefixes; initMethodChannel and initEventChannel append
 * the view id so that several maps can coexist.
 */
const val METHOD_CHANNEL_ON_MAP_VIEW: String = "com.alrador.onmap/method/ONMapView"
const val EVENT_CHANNEL_ON_MAP_VIEW: String = "com.alrador.onmap/event/ONMapView"

/**
 * activity supplies the lifecycle being observed, the main looper and the assets; pluginBinding is
 * passed to UnifiedAssets whenever a marker icon or polyline texture is resolved.
 */
class ONMapView(
    private val id: Int,
    private val context: Context,
    private val binaryMessenger: BinaryMessenger,
    val activity: FlutterFragmentActivity,
    private val pluginBinding: FlutterPlugin.FlutterPluginBinding
) : DefaultLifecycleObserver, PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Null only after destroy. Nearly every call reaches the map through ?., so calls that arrive
     * while it is null do nothing, and getView rebuilds it.
     */
    private var mapView: TextureMapView? = null

    /**
     * Set in onListen. Until Dart listens, every success call goes through ?. and the event is
     * dropped, and onCancel leaves the old sink in place.
     */
    internal var eventSink: EventChannel.EventSink? = null

    private var mSensorListener: SensorListener? = null

    /**
     * Latest heading from the sensor, reused by setMyLocationData and setMapCenterCoor so that a
     * position update keeps the current arrow direction.
     */
    private var directionX: Float = 0f

    /**
     * Null until setMyLocationData or setMapCenterCoor runs; until then the orientation callback
     * only records the heading.
     */
    private var myLatlng: LatLng? = null

    /**
     * Written together with myLatlng and passed as the city of every suggestion request.
     */
    private var myCity: String = ""

    /**
     * Makes dispose run destroy once; onDestroy also checks it so that it does not tear down after
     * a dispose.
     */
    private var disposed: Boolean = false

    private var mCoorConvert: CoordinateConverter? = null

    /**
     * Shared between the channel thread, which appends from/to pairs, and the animation thread,
     * which takes them two at a time, hence a concurrent deque. Pairs must stay adjacent for the
     * worker to read them correctly.
     */
    private var movePointsQueue: ConcurrentLinkedDeque<LatLng> = ConcurrentLinkedDeque<LatLng>()

    /**
     * Replaced on every getAddress call, so at most one reverse lookup is live at a time.
     */
    private var mGeoCoder: GeoCoder? = null

    private var mSuggestionSearch: SuggestionSearch? = null

    /**
     * Turns every suggestion that has a coordinate into a UnifiedONMapLocation, with zero or empty
     * values in the fields a suggestion does not provide, and emits the list as
     * "onGetSuggestionResult". The key field is force-unwrapped, so a suggestion with a null key
     * throws here.
     */
    private val suggestionSearchListener: OnGetSuggestionResultListener =
        OnGetSuggestionResultListener { result ->
            val dataList = mutableListOf<UnifiedONMapLocation>()
            // A null result or a null suggestion list yields an empty list. Entries without a
            // point are skipped, so 5 suggestions of which 2 lack pt give 3 locations.
            result?.allSuggestions?.forEach { suggest ->
                if (suggest != null && suggest.pt != null) {
                    dataList.add(
                        UnifiedONMapLocation(
                            suggest.address,
                            suggest.city,
                            suggest.key!!,
                            suggest.pt.latitude,
                            suggest.pt.longitude,
                            0f,
                            "",
                            "",
                            0,
                            0f,
                            0.0,
                            0f
                        )
                    )
                }
            }
            // The event is sent even when the list is empty, so Dart always learns that a search
            // finished.
            val data = UnifiedONMapViewResponse("onGetSuggestionResult", dataList)
            eventSink?.success(data.toFieldJson())
        }

    /**
     * Created on the main looper in initMapView. The animation thread posts every marker change
     * through it, and destroy removes the posts that are still pending.
     */
    private var mHandler: Handler? = null
    @Volatile
    private var isMarkerMoving = false
    /**
     * The animated marker. While it is non-null and no animation runs, addMoveMarkerPoints neither
     * creates a marker nor queues points; clearMap resets it to null.
     */
    private var mMoveMarker: Marker? = null

    /**
     * Construction builds the map at once, so channels and the lifecycle observer exist before
     * getView is first called.
     */
    init {
        initMapView()
    }

    /**
     * Order matters: mapView must be assigned before initMapListener and the configuration calls,
     * because they reach the map through ?. and would otherwise be silent no-ops.
     */
    private fun initMapView() {
        // 监听生命周期
        activity.lifecycle.addObserver(this)
        // Hides the built-in zoom buttons, so zoom is controlled only through setZoomLevel and the
        // other camera calls.
        val mapStatusOpt = BaiduMapOptions()
            .apply {
                zoomControlsEnabled(false)
            }
        mapView = TextureMapView(activity, mapStatusOpt)
        // Turns on the my-location layer in NORMAL mode with direction display and the default
        // icon; the layer stays empty until location data is pushed.
        mapView?.map?.isMyLocationEnabled = true
        mapView?.map?.setTrafficEnabled(false)
        mapView?.map?.setMyLocationConfiguration(
            MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null
            )
        )

        // Registered on every call, so a rebuild through getView replaces the listeners and
        // channel handlers on the new view.
        initMapListener()
        initMethodChannel()
        initEventChannel()

        // On each orientation change the heading is stored; the location data is re-sent only once
        // a position is known, reusing that position with the new direction.
        mSensorListener = SensorListener(activity).apply {
            mOnOrientationListener = (object : OnOrientationListener {
                override fun onOrientationChanged(x: Float) {
                    directionX = x
                    myLatlng?.let {
                        mapView?.map?.setMyLocationData(
                            MyLocationData.Builder()
                                .direction(directionX)
                                .latitude(it.latitude)
                                .longitude(it.longitude)
                                .build()
                        )
                    }
                }
            })
        }
        mSensorListener?.start()
        // A handler on the main looper, because map overlays must be updated on the UI thread
        // rather than on the animation thread.
        mHandler = Handler(activity.mainLooper)
        // Empties points left from an earlier view when getView rebuilds the map.
        movePointsQueue.clear()
    }

    private fun initMapListener() {

        // Only the finish callback does work; the start and in-progress callbacks stay empty so
        // that no lookup runs while a gesture is in progress.
        mapView?.map?.setOnMapStatusChangeListener(object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(mapStatus: MapStatus?) {}

            override fun onMapStatusChangeStart(p0: MapStatus?, p1: Int) {}

            override fun onMapStatusChange(p0: MapStatus?) {}

            // When a camera move ends, the new center is reverse-geocoded and sent as
            // "onMapStatusChangeFinish" with its coordinate, its screen point, the first POI name,
            // the city and the address.
            override fun onMapStatusChangeFinish(mapStatus: MapStatus?) {
                if (mapStatus == null) {
                    return
                }
                val target = mapStatus.target ?: return
                // The event is emitted from the geocoder callback, later than this method returns.
                // Absent fields become empty strings; a result with no POIs, for example, sends a
                // name of "".
                getAddress(target) { data ->
                    val eventData = UnifiedONMapViewResponse(
                        "onMapStatusChangeFinish",
                        UnifiedONMapStatusLocation(
                            UnifiedONMapLatLng(target.latitude, target.longitude),
                            mapStatus.targetScreen,
                            data.poiList?.firstOrNull()?.name ?: "",
                            data.addressDetail?.city ?: "",
                            data.address ?: "",
                        ),
                    )
                    eventSink?.success(eventData.toFieldJson())
                }

            }

        })
    }

    // 实现一个获取地址的方法
    private fun getAddress(location: LatLng, onResult: (ReverseGeoCodeResult) -> Unit) {
        // 创建 GeoCoder 对象
        // Each request gets its own GeoCoder. Destroying the previous one drops a result still
        // pending for an earlier position, so it never reaches the newest callback.
        mGeoCoder?.destroy()
        mGeoCoder = GeoCoder.newInstance()
        mGeoCoder?.apply {
            // 创建一个反地理编码选项对象
            val option = ReverseGeoCodeOption()
            // 设置要搜索的坐标
            option.location(location)
            // 设置回调接口
            setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
                // A null result is ignored, so Dart gets no event for that camera move.
                override fun onGetReverseGeoCodeResult(result: ReverseGeoCodeResult?) {
                    result?.let {
                        onResult(it)
                    }

                }

                // Only reverse lookups are issued, so forward results never arrive here.
                override fun onGetGeoCodeResult(result: GeoCodeResult?) {

                }

            })
            // 调用反地理编码方法
            reverseGeoCode(option)
        }
    }

    private fun initEventChannel() {
        // The view id is appended to the channel name so each map instance gets its own channels.
        // For example, id 3 gives "com.alrador.onmap/event/ONMapView3".
        EventChannel(binaryMessenger, EVENT_CHANNEL_ON_MAP_VIEW + id).setStreamHandler(
            object : EventChannel.StreamHandler {
                // Each new listen replaces the sink; events from earlier moves are not replayed.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }

                override fun onCancel(arguments: Any?) {
                }

            })
    }

    /**
     * This object handles every call on the per-view method channel through onMethodCall.
     */
    private fun initMethodChannel() {
        MethodChannel(binaryMessenger, METHOD_CHANNEL_ON_MAP_VIEW + id).setMethodCallHandler(this)
    }

    /**
     * After destroy has nulled mapView, this rebuilds the view, which registers the lifecycle
     * observer and both channels again.
     */
    override fun getView(): View {
        if (mapView == null) {
            initMapView()
        }
        return mapView!!
    }

    /**
     * Idempotent: a second dispose returns early because disposed is already set.
     */
    override fun dispose() {
        if (disposed) {
            return
        }
        disposed = true
        destroy()
    }

    /**
     * Only the sensor stops; onResume restarts it, and onPause leaves it running.
     */
    override fun onStop(owner: LifecycleOwner) {
        mSensorListener?.stop()
    }

    /**
     * Stopping the flag first ends the worker's outer loop. Nulling mapView turns posts that are
     * still in flight into no-ops, and clearing the handler and queue drops the remaining work.
     */
    private fun destroy() {
        isMarkerMoving = false
        mSensorListener?.stop()
        activity.lifecycle.removeObserver(this)
        mSuggestionSearch?.destroy()
        mGeoCoder?.destroy()
        mapView?.map?.isMyLocationEnabled = false
        mapView?.onDestroy()
        mapView = null
        mHandler?.removeCallbacksAndMessages(null)
        mMoveMarker = null
        movePointsQueue.clear()
    }

    /**
     * Forwards the activity resume to the map and restarts the heading sensor that onStop or
     * destroy stopped.
     */
    override fun onResume(owner: LifecycleOwner) {
        mapView?.onResume()
        mSensorListener?.start()
    }

    override fun onPause(owner: LifecycleOwner) {
        mapView?.onPause()
    }

    override fun onCreate(owner: LifecycleOwner) {

    }

    /**
     * This does not set disposed, so a later dispose still runs destroy. Every step there
     * tolerates a null mapView.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        if (disposed) {
            return
        }
        destroy()
    }

    /**
     * Dispatches by method name. Arguments arrive as a string-keyed map, and each handler casts
     * its keys directly, so a missing key or a wrong type throws from the cast. Unknown names get
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Logs every call and its arguments as JSON at error level.
        Log.e("onMethodCall", "method:---${call.method},---args:${call.arguments?.toFieldJson()}")
        val args = call.arguments<HashMap<String, Any>>()
        when (call.method) {
            // Replies "OK" even without arguments, in which case the camera does not move.
            METHOD_SET_MAP_CENTER -> {
                args?.let {
                    val lat = it["lat"] as Double
                    val lon = it["lon"] as Double
                    setMapCenter(lat, lon)
                }
                result.success("OK")
            }

            METHOD_SET_MAP_CENTER_COOR -> {
                setMapCenterCoor(args, result)
            }

            METHOD_SET_MY_LOCATION_DATA -> {
                setMyLocationData(args)
                result.success("OK")
            }

            METHOD_CONVERT_COORDINATE -> {
                convertCoordinate(args, result)
            }

            METHOD_SEARCH_SUGGESTION -> {
                searchSuggestion(args, result)
            }

            METHOD_ADD_MARKER -> {
                addMarker(args, result)
            }

            METHOD_ADD_MARKERS -> {
                addMarkers(args, result)
            }

            METHOD_ADD_POLYLINE -> {
                addPolyline(args, result)
            }

            METHOD_ZOOM_TO_SPAN -> {
                zoomToSpan(args, result)
            }

            METHOD_CLEAR_MAP -> {
                clearMap(result)
            }

            METHOD_SET_ZOOM_LEVEL -> {
                setZoomLevel(args, result)
            }

            METHOD_SET_TRAFFIC -> {
                setTraffic(args)
                result.success("OK")
            }

            // These call the private no-argument overloads, which forward only to mapView and log;
            // unlike the lifecycle callbacks they leave the heading sensor alone.
            METHOD_ON_RESUME -> {
                onResume()
                result.success("OK")
            }

            METHOD_ON_PAUSE -> {
                onPause()
                result.success("OK")
            }

            METHOD_TARGET_SCREEN -> {
                targetScreen(args, result)
            }

            METHOD_ADD_MOVE_MARKER_POINTS -> {
                addMoveMarkerPoints(args)
                result.success("OK")
            }

            METHOD_STOP_MOVE_MARKER -> {
                stopMoveMarker()
                result.success("OK")
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Sets the screen pixel where the map target is drawn; Dart must send x and y as ints, or the
     * casts throw.
     */
    private fun targetScreen(args: java.util.HashMap<String, Any>?, result: MethodChannel.Result) {
        args?.let {
            val x = it["x"] as Int
            val y = it["y"] as Int
            mapView?.map?.setMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    MapStatus.Builder()
                        .targetScreen(
                            Point(x, y)
                        )
                        .build()
                )
            )
            result.success("OK")
        }
    }

    /**
     * Only clears the flag. Pairs already in the queue are still played, then the worker's outer
     * loop exits; mMoveMarker stays on the map until clearMap.
     */
    private fun stopMoveMarker() {
        isMarkerMoving = false
    }

    /**
     * Each call supplies one segment as JSON from/to points and marker options. If either point
     * reports isInvalid, the segment is dropped without an error.
     */
    private fun addMoveMarkerPoints(args: java.util.HashMap<String, Any>?) {
        args?.let {
            val markerOptions = it["markerOptions"] as String
            val from = it["from"] as String
            val to = it["to"] as String
            val fromPoint = gson.fromJson<UnifiedONMapLatLng>(
                from, object : TypeToken<UnifiedONMapLatLng>() {}.type
            )
            val toPoint = gson.fromJson<UnifiedONMapLatLng>(
                to, object : TypeToken<UnifiedONMapLatLng>() {}.type
            )
            if (fromPoint.isInvalid || toPoint.isInvalid) {
                return
            }

            // A new animation starts only when no moving marker exists, that is on the first call
            // or after clearMap. It creates the marker at from, facing to, and starts the worker
            // thread.
            if (mMoveMarker == null && !isMarkerMoving) {
                movePointsQueue.clear()
                val unifiedMarker = gson.fromJson<UnifiedONMapMarkerOption>(
                    markerOptions,
                    object : TypeToken<UnifiedONMapMarkerOption>() {}.type
                )
                // Flat with a centered anchor, so the rotation set along each segment turns the
                // icon around its middle.
                val moveMarkerOptions = MarkerOptions()
                    .flat(true)
                    .anchor(0.5f, 0.5f)
                    .zIndex(unifiedMarker.zIndex)
                    .icon(UnifiedAssets.getBitmapDescriptor(activity.assets, pluginBinding, unifiedMarker.icon))
                    .position(fromPoint.toLatLng())
                    .rotate(Utils.getAngle(fromPoint.toLatLng(), toPoint.toLatLng()).toFloat())

                mMoveMarker?.remove()
                mMoveMarker = null
                mMoveMarker =
                    mapView?.map?.addOverlay(moveMarkerOptions) as Marker?
                isMarkerMoving = true
                startMoveMarkerAnimation()
            }

            // Runs right after creation too, so the segment that created the marker is also the
            // first one the worker plays.
            if (isMarkerMoving) {
                movePointsQueue.add(fromPoint.toLatLng())
                movePointsQueue.add(toPoint.toLatLng())
            }
        }
    }

    /**
     * Runs on a new thread for as long as isMarkerMoving is set. It takes one from/to pair, posts
     * a jump to from with a matching rotation, then steps along the straight line toward to,
     * posting each point and sleeping between steps.
     */
    private fun startMoveMarkerAnimation() {

        Thread {
            while (isMarkerMoving) {
                // The size check and the removes are separate steps, so clearMap or destroy on
                // another thread can empty the deque in between. removeFirst then throws
                // NoSuchElementException, which is caught and the loop re-checks.
                while (movePointsQueue.size >= 2) {
                    if (movePointsQueue.isEmpty()) {
                        break
                    }
                    var from: LatLng
                    var to: LatLng
                    try {
                        from = movePointsQueue.removeFirst()
                        to = movePointsQueue.removeFirst()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    // The marker is captured locally, so posts for this segment keep targeting it
                    // even after clearMap nulls the field.
                    val marker = mMoveMarker ?: continue
                    mHandler?.post {
                        mapView?.also {
                            marker.position = from
                            marker.setRotate(Utils.getAngle(from, to).toFloat())
                        }
                    }
                    // The two flags record travel direction: isYAscent is true when latitude
                    // decreases. For example, from latitude 30.0 to 29.9 gives a positive y step
                    // that is subtracted each pass.
                    val slope = Utils.getSlope(from, to)
                    // 起点纬度是否大于终点纬度
                    val isYAscent: Boolean = from.latitude > to.latitude
                    // 起点经度是否大于终点经度
                    val isXAscent: Boolean = from.longitude > to.longitude
                    // 截距
                    val intercept: Double = Utils.getInterception(slope, from)
                    // X轴的步长
                    val xMoveDistance = if (isXAscent) Utils.getXMoveDistance(slope) else -1 * Utils.getXMoveDistance(slope)
                    // Y轴的步长
                    val yMoveDistance = if (isYAscent) Utils.getYMoveDistance(slope) else -1 * Utils.getYMoveDistance(slope)

                    var latitude = from.latitude
                    var longitude = from.longitude

                    // Loops while both coordinates are still on the from side of to; a pass that
                    // crosses to on either axis ends the segment.
                    while (latitude > to.latitude == isYAscent && longitude > to.longitude == isXAscent) {
                        val temp: LatLng

                        // A slope of Double.MAX_VALUE is handled as a north-south segment: only
                        // latitude changes, and the point is taken before the step.
                        if (slope == Double.MAX_VALUE) {
                            temp = LatLng(latitude, longitude)
                            latitude -= yMoveDistance
                        } else if (slope == 0.0) {
                            longitude -= xMoveDistance
                            temp = LatLng(latitude, longitude)
                        } else {
                            // Solves the line latitude = slope × longitude + intercept for
                            // longitude at the current latitude, so latitude alone drives the
                            // walk.
                            temp = LatLng(latitude, (latitude - intercept) / slope)
                            latitude -= yMoveDistance
                        }
                        // A computed point of exactly (0, 0) is neither posted nor waited for.
                        if (temp.latitude != 0.0 || temp.longitude != 0.0) {
                            // Marker updates are posted to the main-looper handler instead of
                            // being made on this worker thread. They run only while mapView is
                            // non-null, so updates still queued after destroy do nothing.
                            mHandler?.post {
                                mapView?.also {
                                    marker.position = temp
                                    marker.setPositionWithInfoWindow(temp)
                                }
                            }
                            try {
                                // The 30 ms pause per step sets the pace, about 33 marker updates
                                // a second.
                                Thread.sleep(30)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }.start()
    }

    private fun setTraffic(args: java.util.HashMap<String, Any>?) {
        args?.let {
            // Dart must send traffic as a Boolean, or the cast throws.
            mapView?.map?.setTrafficEnabled(args["traffic"] as Boolean)
        }
    }

    private fun onPause() {
        mapView?.onPause()
        Log.e("---ONMapView", "onPause")
    }

    private fun onResume() {
        mapView?.onResume()
        Log.e("---ONMapView", "onResume")
    }

    private fun setZoomLevel(args: java.util.HashMap<String, Any>?, result: MethodChannel.Result) {
        args?.let {
            // Dart sends the zoom as an int; it is widened to the float the map status expects.
            val zoom = it["zoom"] as Int
            mapView?.map?.setMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus.Builder().zoom(zoom.toFloat()).build()))
            result.success("OK")
        }
    }

    private fun convertCoordinate(args: java.util.HashMap<String, Any>?, result: MethodChannel.Result) {
        result.success("OK")
    }


    /**
     * Adds an icon marker and, when hasTag is set, a second overlay at the same position built
     * from an inflated info view. The view's colors come from strings parsed by Color.parseColor,
     * which throws IllegalArgumentException on an unknown format.
     */
    private fun addMarker(
        args: java.util.HashMap<String, Any>?,
        result: MethodChannel.Result
    ) {
        args?.let {
            val markerOptions = it["markerOptions"] as String
            val clear = it["clear"] as Boolean
            val moveToCenter = it["moveToCenter"] as Boolean
            val unifiedMarker = gson.fromJson<UnifiedONMapMarkerOption>(
                markerOptions, object : TypeToken<UnifiedONMapMarkerOption>() {}.type
            )
            val markerOption = MarkerOptions()
                .position(
                    LatLng(unifiedMarker.lat, unifiedMarker.lon)
                ).perspective(false)
                .zIndex(unifiedMarker.zIndex)
                .icon(UnifiedAssets.getBitmapDescriptor(activity.assets, pluginBinding, unifiedMarker.icon))

            // clearMap removes every overlay, stops the moving marker and replies before the new
            // markers are added.
            if (clear) {
                clearMap(result)
            }
            if (unifiedMarker.hasTag) {
                val infoView =
                    View.inflate(ContextThemeWrapper(activity, R.style.NormalTheme), R.layout.address_info, null)
                // 有标签的情况下
                if (unifiedMarker.infoTag.isNotEmpty() && unifiedMarker.infoTagDetail.isNotEmpty()) {
                    infoView.findViewById<View>(R.id.info_left)
                        .setBackgroundColor(Color.parseColor(unifiedMarker.infoTagBackgroundColor))
                    infoView.findViewById<TextView>(R.id.info_tag).apply {
                        text = unifiedMarker.infoTag
                        setTextColor(Color.parseColor(unifiedMarker.infoTagColor))
                    }
                    infoView.findViewById<TextView>(R.id.info_detail).apply {
                        text = unifiedMarker.infoTagDetail
                        setTextColor(Color.parseColor(unifiedMarker.infoTagDetailColor))
                    }
                } else {
                    // 没有标签的情况下
                    infoView.findViewById<View>(R.id.info_left).visibility = View.GONE
                }
                infoView.findViewById<TextView>(R.id.info_title).apply {
                    text = unifiedMarker.infoTitle
                    setTextColor(Color.parseColor(unifiedMarker.infoTitleColor))
                }

                // The info view is rendered into a bitmap icon, lifted by infoOffsetY so that it
                // sits above the marker icon.
                val options = MarkerOptions()
                    .position(
                        LatLng(unifiedMarker.lat, unifiedMarker.lon)
                    ).perspective(false)
                    .zIndex(unifiedMarker.zIndex)
                    .yOffset(unifiedMarker.infoOffsetY)
                    .icon(BitmapDescriptorFactory.fromView(infoView))
                mapView?.map?.addOverlay(options)
            }

            mapView?.map?.addOverlay(markerOption)
            if (moveToCenter) {
                setMapCenter(unifiedMarker.lat, unifiedMarker.lon)
            }
            // With clear set, clearMap has already replied.
            if (!clear) {
                result.success("OK")
            }
        }
    }

    /**
     * Fits the camera to a JSON list of points. With all false and at least one point, only the
     * first and last points define the bounds; 10 points give bounds over points 0 and 9. Padding
     * keys may be absent.
     */
    private fun zoomToSpan(args: java.util.HashMap<String, Any>?, result: MethodChannel.Result) {
        args?.also {
            val points = it["points"] as String
            val needConvert = it["needConvert"] as Boolean
            val all = it["all"] as Boolean
            val paddingStart = it["paddingStart"] as Int?
            val paddingEnd = it["paddingEnd"] as Int?
            val paddingTop = it["paddingTop"] as Int?
            val paddingBottom = it["paddingBottom"] as Int?
            val pointList = gson.fromJson<List<LatLng>>(
                points, object : TypeToken<List<LatLng>>() {}.type
            )

            // With needConvert set, each point goes through bd09_To_Gcj02 before the bounds are
            // built.
            val pointsToZoom = (if (needConvert) pointList.map { convertCoor(it) } else pointList)
            if (pointsToZoom.isNotEmpty() && !all) {
                zoomToSpan(
                    listOf(
                        pointsToZoom.first(),
                        pointsToZoom.last()
                    ), paddingStart, paddingTop, paddingEnd, paddingBottom
                )
            } else {
                zoomToSpan(pointsToZoom, paddingStart, paddingTop, paddingEnd, paddingBottom)
            }
            result.success("OK")
        }
    }

    /**
     * Only the polyline added with clear set is tracked; polylines added without it cannot be
     * removed one by one.
     */
    private var mPolyLine: Polyline? = null

    /**
     * Besides clearing all overlays, this forgets the moving marker and tracked polyline, empties
     * the point queue and stops the worker, so the next addMoveMarkerPoints starts afresh.
     */
    private fun clearMap(result: MethodChannel.Result) {
        mapView?.map?.clear()
        mMoveMarker = null
        mPolyLine = null
        movePointsQueue.clear()
        stopMoveMarker()
        result.success("OK")
    }

    /**
     * Converts one point through bd09_To_Gcj02; used when Dart sets needConvert.
     */
    private fun convertCoor(source: LatLng): LatLng {
        return Utils.bd09_To_Gcj02(source.latitude, source.longitude)
    }

    /**
     * A polyline with isSelect set is drawn at full width with a texture; otherwise it is drawn at
     * half width in a parsed color, with integer division, so a width of 9 gives 4.
     */
    private fun addPolyline(args: java.util.HashMap<String, Any>?, result: MethodChannel.Result) {
        Log.e("addPolyline", "${args}")
        args?.also {
            val options = it["options"] as String
            val clear = it["clear"] as Boolean
            val unifiedPolyline = gson.fromJson<UnifiedONMapPolylineOption>(
                options, object : TypeToken<UnifiedONMapPolylineOption>() {}.type
            )

            val pointList = unifiedPolyline.latlngPoints
            val pointsToPolyline = (if (unifiedPolyline.needConvert) pointList.map { convertCoor(it) } else pointList)
            val polyline = PolylineOptions().dottedLine(false)
                .points(pointsToPolyline)

            if (unifiedPolyline.isSelect) {
                polyline.width(unifiedPolyline.width)
                    .customTexture(
                        UnifiedAssets
                            .getBitmapDescriptor(activity.assets, pluginBinding, unifiedPolyline.customTexture)
                    )
            } else {
                polyline.width(unifiedPolyline.width / 2)
                    .color(Color.parseColor(unifiedPolyline.color))
            }

            // clear here replaces only the tracked polyline, unlike addMarker, whose clear empties
            // the whole map.
            if (clear) {
                mPolyLine?.remove()
                mPolyLine = null
                mPolyLine = mapView?.map?.addOverlay(polyline) as Polyline
            } else {
                mapView?.map?.addOverlay(polyline)
            }
            result.success("OK")
        }
    }


    /**
     * The size passed to newLatLngBounds is the map window minus the paddings. In a window 1080 px
     * wide, a start padding of 50 and no end padding give 1080 − 50 − 200 = 830.
     */
    private fun zoomToSpan(points: List<LatLng>, start: Int?, top: Int?, end: Int?, bottom: Int?) {
        val builder = LatLngBounds.Builder()

        points.forEach {
            builder.include(it)
        }
        // Skipped while the map has no status, so no camera change happens then.
        mapView?.map?.mapStatus?.also { status ->
            mapView?.map?.setMapStatus(
                MapStatusUpdateFactory.newLatLngBounds(
                    builder.build(),
                    // A padding left out keeps 200 px on that side.
                    status.winRound.right - status.winRound.left - (start ?: 200) - (end ?: 200),
                    status.winRound.bottom - status.winRound.top - (top ?: 200) - (bottom ?: 200)
                )
            )
        }
    }

    /**
     * Adds plain icon markers in one batch, without info labels. Its clear calls map.clear()
     * directly, so unlike clearMap it leaves mMoveMarker, mPolyLine, the queue and the moving flag
     * as they are.
     */
    private fun addMarkers(
        args: java.util.HashMap<String, Any>?,
        result: MethodChannel.Result
    ) {
        args?.let {
            val markerOptionsList = it["markerOptionsList"] as String
            val clear = it["clear"] as Boolean
            val moveToCenter = it["moveToCenter"] as Boolean
            val unifiedMarkerList = gson.fromJson<List<UnifiedONMapMarkerOption>>(
                markerOptionsList, object : TypeToken<List<UnifiedONMapMarkerOption>>() {}.type
            )

            val options: List<MarkerOptions> = unifiedMarkerList.map { unified ->
                MarkerOptions()
                    .position(LatLng(unified.lat, unified.lon))
                    .zIndex(unified.zIndex)
                    .icon(UnifiedAssets.getBitmapDescriptor(activity.assets, pluginBinding, unified.icon))
            }
            if (clear) {
                mapView?.map?.clear()
            }
            mapView?.map?.addOverlays(options)
            // Centers on the first marker in the list; an empty list moves nothing.
            if (moveToCenter && unifiedMarkerList.isNotEmpty()) {
                setMapCenter(unifiedMarkerList[0].lat, unifiedMarkerList[0].lon)
            }
            result.success("OK")
        }
    }

    /**
     * The "OK" reply only confirms that the request was sent; results come later as an
     * "onGetSuggestionResult" event from suggestionSearchListener.
     */
    private fun searchSuggestion(
        args: java.util.HashMap<String, Any>?,
        result: MethodChannel.Result
    ) {
        // The search object is created lazily and destroyed in destroy.
        if (mSuggestionSearch == null) {
            mSuggestionSearch = SuggestionSearch.newInstance()
            mSuggestionSearch?.setOnGetSuggestionResultListener(suggestionSearchListener)
        }
        args?.let {
            val keyword = it["keyword"] as String
            mSuggestionSearch?.requestSuggestion(
                SuggestionSearchOption()
                    .city(myCity).keyword(keyword)
            )
            result.success("OK")
        }
    }

    /**
     * Stores city and position, pushes location data with the current heading, and pans the camera
     * to it without changing the zoom.
     */
    private fun setMyLocationData(args: java.util.HashMap<String, Any>?) {
        args?.let {
            val lat = it["lat"] as Double
            val lon = it["lon"] as Double
            val city = it["city"] as String
            myCity = city
            myLatlng = LatLng(lat, lon)
            mapView?.map?.setMyLocationData(
                MyLocationData.Builder()
                    .direction(directionX)
                    .latitude(myLatlng!!.latitude)
                    .longitude(myLatlng!!.longitude)
                    .build()
            )
            mapView?.map?.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    MapStatus.Builder()
                        .target(myLatlng)
                        .build()
                )
            )
        }
    }

    /**
     * Like setMyLocationData, but it also sets the zoom in the same animation and replies to the
     * call itself.
     */
    private fun setMapCenterCoor(
        args: java.util.HashMap<String, Any>?,
        result: MethodChannel.Result
    ) {
        Log.e("setMapCenterCoor", "${args?.toFieldJson()}")
        args?.let {
            val lat = it["lat"] as Double
            val lon = it["lon"] as Double
            val zoom = it["zoom"] as Int
            val city = it["city"] as String
            myCity = city
            myLatlng = LatLng(lat, lon)
            myLatlng?.let {
                mapView?.map?.setMyLocationData(
                    MyLocationData.Builder()
                        .direction(directionX)
                        .latitude(myLatlng!!.latitude)
                        .longitude(myLatlng!!.longitude)
                        .build()
                )
            }
            mapView?.map?.animateMapStatus(
                MapStatusUpdateFactory.newMapStatus(
                    MapStatus.Builder()
                        .target(myLatlng)
                        .zoom(zoom.toFloat())
                        .build()
                )
            )

            result.success("OK")
        }
    }

    /**
     * An animated pan to the point; the zoom and other camera values are left as they are.
     */
    private fun setMapCenter(lat: Double, lon: Double) {
        mapView?.map?.animateMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder()
                    .target(LatLng(lat, lon))
                    .build()
            )
        )
    }

    /**
     * The method names must match the strings the Dart side sends; onMethodCall replies
     * notImplemented to any other name.
     */
    companion object {
        // 设置地图中心点
        private const val METHOD_SET_MAP_CENTER: String = "setMapCenter"

        private const val METHOD_SET_MAP_CENTER_COOR: String = "setMapCenterCoor"

        // 设置缩放等级
        private const val METHOD_SET_ZOOM_LEVEL: String = "setZoomLevel"

        // 设置我的定位数据
        private const val METHOD_SET_MY_LOCATION_DATA: String = "setMyLocationData"

        // 坐标转化
        private const val METHOD_CONVERT_COORDINATE: String = "convertCoordinate"

        // 搜索地址
        private const val METHOD_SEARCH_SUGGESTION: String = "searchSuggestion"

        // 添加 Marker 标记
        private const val METHOD_ADD_MARKER: String = "addMarker"

        // 添加一组的 Marker 标记
        private const val METHOD_ADD_MARKERS: String = "addMarkers"

        // 添加轨迹线
        private const val METHOD_ADD_POLYLINE: String = "addPolyline"

        // 缩放到一定路径可视范围
        private const val METHOD_ZOOM_TO_SPAN: String = "zoomToSpan"
        private const val METHOD_CLEAR_MAP: String = "clearMap"

        // 是否开启实时路况图层。
        // 参数：traffic boolean 是否开启实时路况图层。
        private const val METHOD_SET_TRAFFIC = "setTraffic"

        private const val METHOD_ON_RESUME = "onResume"
        private const val METHOD_ON_PAUSE = "onPause"

        private const val METHOD_TARGET_SCREEN = "targetScreen"

        private const val METHOD_ADD_MOVE_MARKER_POINTS = "addMoveMarkerPoints"
        private const val METHOD_STOP_MOVE_MARKER = "stopMoveMarker"
    }
}
