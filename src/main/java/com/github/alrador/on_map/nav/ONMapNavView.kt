/*
 * Hosts the navigation SDK's turn-by-turn guidance view as a Flutter platform view, and bridges
 * its events and commands over a method channel and an event channel. The activity's lifecycle
 * onCreate or the first getView runs initView, which builds the guide view inside an inflated
 * FrameLayout, registers the SDK listeners and starts two timers whose tasks only post messages to
 * MyHandler on the main looper. SDK callbacks are wrapped in UnifiedONMapNavResponse, serialised
 * with toFieldJson and pushed to the event sink, while Dart calls arriving on the method channel
 * become guide-manager calls. Activity lifecycle callbacks are forwarded to the guide manager.
 * Both dispose and onDestroy tear down through destroy, and the disposed flag stops onDestroy from
 * repeating it after dispose.
 */
package com.github.alrador.on_map.nav

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.search.core.PoiInfo
import com.baidu.mapapi.search.core.SearchResult
import com.baidu.mapapi.search.geocode.GeoCodeResult
import com.baidu.mapapi.search.geocode.GeoCoder
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.baidu.navisdk.adapter.IBNTTSManager
import com.baidu.navisdk.adapter.IBNaviListener
import com.baidu.navisdk.adapter.IBNaviViewListener
import com.baidu.navisdk.adapter.struct.BNGuideConfig
import com.baidu.navisdk.adapter.struct.BNHighwayInfo
import com.baidu.navisdk.adapter.struct.BNRoadCondition
import com.baidu.navisdk.adapter.struct.BNaviInfo
import com.baidu.navisdk.adapter.struct.BNaviLocation
import com.baidu.navisdk.ui.routeguide.model.RGLineItem
import com.github.alrador.on_map.ONMapUtils
import com.github.alrador.on_map.R
import com.github.alrador.on_map.comm.gson
import com.github.alrador.on_map.comm.toFieldJson
import com.github.alrador.on_map.data.UnifiedONMapNavResponse
import com.github.alrador.on_map_nav.model.UnifiedBNaviInfo

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * Baidu Map Nav Plugin
 * 导航视图者，也是导航协议的实现者。
 */
class ONMapNavView (
    viewId: Int,
    private val context: Context,
    private val binaryMessenger: BinaryMessenger,
    val activity: FlutterFragmentActivity,
    private val config: ONMapNavConfig
) : DefaultLifecycleObserver, PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Created in initView; timer tasks and some listener callbacks post through it so their work
     * runs on the main thread. Until initView runs it is null, and the ?. calls drop those
     * messages.
     */
    private var handler: MyHandler? = null
    /**
     * Drives MSG_HIDE_VIEW once per second; listenerTimer below drives MSG_LISTENING every 200 ms.
     */
    private var timer: Timer? = null
    private var listenerTimer: Timer? = null
    /**
     * Set only when Dart starts listening; every send goes through ?., so events raised before
     * that are dropped rather than queued.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * The FrameLayout handed to Flutter by getView; null means initView has not run yet.
     */
    var container: FrameLayout? = null
    var mView: View? = null
    /**
     * Set to null in destroy, which turns later method-channel calls on it into no-ops.
     */
    var mRouteGuideManager: IBNRouteGuideManager? = null
    /**
     * In this file it is only read, by supportFullScreen, to request dark status-bar icons in day
     * mode.
     */
    var mMode: IBNaviListener.DayNightMode = IBNaviListener.DayNightMode.DAY
    var disposed: Boolean = false
    /**
     * Display size in pixels from loadScreenSize; MSG_LISTENING uses one of these values as the
     * bound for the bottom panel.
     */
    var screenWidth = 0
    var screenHeight = 0
    /**
     * Set by onConfigurationChange; picks which stored screen size MSG_LISTENING compares against.
     */
    var isLandscape = false
    private var methodChannel: MethodChannel

    /**
     * Adding the lifecycle observer last matters: an observer added to an already created activity
     * receives onCreate (and any later state it has reached) right away, so initView usually runs
     * from here and getView then finds container already set.
     */
    init {
        methodChannel = MethodChannel(binaryMessenger, METHOD_CHANNEL_NAV_VIEW)
        methodChannel.setMethodCallHandler(this)
        EventChannel(binaryMessenger, EVENT_CHANNEL_NAV_VIEW).setStreamHandler(object :
            EventChannel.StreamHandler {
            // The sink is kept for the life of the view and is used by every SDK callback and by
            // sendEvent.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {

            }
        })

        activity.lifecycle.addObserver(this)
    }

    companion object {
        /**
         * These channel names have to match the names the Dart side opens, or calls and events
         * never meet.
         */
        const val METHOD_CHANNEL_NAV_VIEW = "com.alrador.onmap/method/NavView"
        const val EVENT_CHANNEL_NAV_VIEW = "com.alrador.onmap/event/NavView"

        /**
         * Method names that onMethodCall switches on.
         */
        private const val METHOD_ON_CONFIGURATION_CHANGED = "onConfigurationChanged"
        private const val METHOD_REVERSE_GEO_CODE = "reverseGeoCode"
        private const val METHOD_RESET_DESTINATION = "resetDestination"
        private const val METHOD_GET_DAY_NIGHT_MODE = "getDayNightMode"
        private const val METHOD_EXIT_NAV = "exitNav"
        private const val METHOD_ON_PICTURE_IN_PICTURE_MODE_CHANGED = "onPictureInPictureModeChanged"
        private const val METHOD_MINIMIZE = "minimize"
        private const val METHOD_ON_PAUSE = "onPause"
        private const val METHOD_ON_RESUME = "onResume"
        private const val METHOD_ON_STOP = "onStop"
    }

    ///获取屏幕尺寸
    private fun loadScreenSize() {
        // Called only from initView, so the values reflect the orientation at creation; rotation
        // updates isLandscape instead of reloading them.
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
    }

    private fun startTimer() {
        // Any running timer is cancelled first, so calling startTimer again does not stack a
        // second set of periodic tasks.
        timer?.cancel()
        timer = null
        // The tasks run on timer threads and only send messages; all view work happens in
        // MyHandler on the main looper. Both start with zero delay.
        val hideViewTask: TimerTask = object : TimerTask() {
            override fun run() {
                handler?.sendEmptyMessage(MyHandler.MSG_HIDE_VIEW)
            }
        }
        timer = Timer()
        timer?.schedule(hideViewTask, 0, 1000)

        listenerTimer?.cancel()
        listenerTimer = null
        val listeningTask = object : TimerTask() {
            override fun run() {
                handler?.sendEmptyMessage(MyHandler.MSG_LISTENING)
            }
        }
        listenerTimer = Timer()
        listenerTimer?.schedule(listeningTask, 0, 200)
    }

    private fun cancelTimer() {
        // Called from destroy; after this no new hide or listening messages are produced.
        timer?.cancel()
        timer = null
        listenerTimer?.cancel()
        listenerTimer = null
    }

    /**
     * 初始化设置
     */
    private fun initConfig() {
        BaiduNaviManagerFactory.getProfessionalNaviSettingManager().setFullViewMode(1, 1)
    }

    private fun initView() {
        // The handler is created first because the timers and several callbacks registered below
        // post to it.
        handler = MyHandler(WeakReference(this@ONMapNavView))
        // Runs before the bundle is built, since its result becomes the full-screen flag passed to
        // the guide view.
        val isSupportFullScreen = supportFullScreen()
        val bundle = Bundle()
        // These bundle keys are read by the SDK when it creates the guide view; is_realnavi comes
        // from the plugin config.
        bundle.putBoolean("is_support_full_screen", isSupportFullScreen)
        bundle.putBoolean("is_realnavi", config.realNav)
        initConfig()
        mRouteGuideManager = BaiduNaviManagerFactory.getRouteGuideManager()
        //获取导航控制板
        val guideConfig = BNGuideConfig.Builder().params(bundle).build()
        // The SDK returns the guidance view here; it is placed inside the inflated container,
        // which is what Flutter embeds.
        mView = mRouteGuideManager?.onCreate(activity, guideConfig)
        container =
            LayoutInflater.from(context).inflate(R.layout.nav_view, null) as FrameLayout
        container!!.addView(mView)
        // Listeners are registered after the guide view exists, and the screen size is loaded
        // before the timers start because MSG_LISTENING reads it on its first tick.
        initTTSListener()
        initRouteGuideEvent()
        initRouteGuideViewEvent()
        loadScreenSize()
        startTimer()
    }

    private fun initRouteGuideEvent() {
        // Each callback that reports to Dart builds a UnifiedONMapNavResponse of an event name and
        // payload and sends its toFieldJson form. Location, enlarge-map and yawing-success events
        // are posted through handler so the send runs on the main looper; the others call the sink
        // directly.
        BaiduNaviManagerFactory.getRouteGuideManager()
            .setNaviListener(object : IBNaviListener() {

                override fun onArrivedWayPoint(wayPointIndex: Int) {

                    Log.e("onArrivedWayPoint", "onArrivedWayPoint")
                    // The payload is just the index the SDK reports.
                    val data = UnifiedONMapNavResponse(
                        "onArrivedWayPoint",
                        wayPointIndex
                    )
                    eventSink?.success(data.toFieldJson())
                }

                override fun onArriveDestination() {

                    Log.e("onArriveDestination", "onArriveDestination")
                    // Events that carry no data use an empty string as the payload.
                    val data = UnifiedONMapNavResponse(
                        "onArriveDestination",
                        ""
                    )
                    eventSink?.success(data.toFieldJson())
                }

                override fun onRemainInfoUpdate(remainDistance: Int, remainTime: Int) {
                    Log.e("onRemainInfoUpdate", "remainDistance:$remainDistance , remainTime:$remainTime")
                    // Both values are forwarded unchanged as ints under fixed keys.
                    val data = UnifiedONMapNavResponse(
                        "onRemainInfoUpdate",
                        mapOf(
                            "remainDistance" to remainDistance,
                            "remainTime" to remainTime
                        )
                    )
                    eventSink?.success(data.toFieldJson())
                }

                override fun onNotificationShow(notification: String?) {

                    val data = UnifiedONMapNavResponse(
                        "onNotificationShow",
                        notification
                    )
                    eventSink?.success(data.toFieldJson())
                }

                override fun onLocationChange(location: BNaviLocation) {
                    // Only these seven fields of the location are sent, under short keys.
                    val data = UnifiedONMapNavResponse(
                        "onLocationChange",
                        mapOf(
                            "lat" to location.latitude,
                            "lon" to location.longitude,
                            "acc" to location.accuracy,
                            "alt" to location.altitude,
                            "time" to location.time,
                            "speed" to location.speed,
                            "dir" to location.direction
                        )
                    )
                    // The try covers only scheduling; toFieldJson runs later inside the posted
                    // block on the main looper.
                    try {
                        handler?.post { eventSink?.success(data.toFieldJson()) }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onEnlargeMapUpdate(
                    action: Action?,
                    enlargeMap: View?,
                    remainDistance: String?,
                    progress: Int,
                    nextWayRoadFlag: String?,
                    turnIcon: Bitmap?
                ) {
                    // Only the action is sent; the enlarged view, distance text, progress, road
                    // flag and bitmap are not forwarded.
                    val data = UnifiedONMapNavResponse(
                        "onEnlargeMapUpdate",
                        mapOf(
                            "action" to action
                        )
                    )
                    try {
                        handler?.post { eventSink?.success(data.toFieldJson()) }
                    } catch (e: Exception) {
                        e.printStackTrace()

                    }
                }

                override fun onGuideInfoUpdate(naviInfo: BNaviInfo?) {

                    // A null naviInfo still produces an event, with a null payload.
                    val unifiedNavInfo = naviInfo?.let { UnifiedBNaviInfo(it) }
                    val data = UnifiedONMapNavResponse(
                        "onGuideInfoUpdate",
                        unifiedNavInfo
                    )
                    eventSink?.success(data.toFieldJson())
                }

                // Callbacks with empty bodies send nothing to Dart.
                override fun onHighWayInfoUpdate(action: Action?, p1: BNHighwayInfo?) {
                }

                override fun onLaneInfoUpdate(action: Action?, p1: MutableList<RGLineItem>?) {
                }

                override fun onMainSideBridgeUpdate(p0: Int) {
                }

                override fun onRoadConditionInfoUpdate(
                    distance: Double,
                    roadConditions: MutableList<BNRoadCondition>?
                ) {
                }

                override fun onDayNightChanged(mode: DayNightMode?) {


                    // The SDK's mode enum is sent as the payload through toFieldJson.
                    val data = UnifiedONMapNavResponse(
                        "onDayNightChanged",
                        mode
                    )
                    eventSink?.success(data.toFieldJson())
                }

                override fun onFastExitWayInfoUpdate(
                    p0: Action?,
                    p1: String?,
                    p2: Int,
                    p3: String?
                ) {
                }

                override fun onRoadNameUpdate(p0: String?) {
                }

                override fun onHeavyTraffic() {
                }

                override fun onMapStateChange(mapStateMode: MapStateMode?) {

                    val data = UnifiedONMapNavResponse(
                        "onMapStateChange",
                        mapStateMode
                    )
                    eventSink?.success(data.toFieldJson())
                }

                override fun onNaviGuideEnd() {

                    // Sent with an empty payload when the SDK ends guidance.
                    val data = UnifiedONMapNavResponse(
                        "onNaviGuideEnd",
                        ""
                    )
                    eventSink?.success(data.toFieldJson())
                }

                override fun onSpeedUpdate(p0: Int, p1: Int) {
                }

                override fun onViaListRemainInfoUpdate(p0: Message?) {

                }

                override fun onYawingArriveViaPoint(p0: Int) {
                }

                override fun onYawingSuccess() {

                    val data = UnifiedONMapNavResponse(
                        "onYawingSuccess",
                        ""
                    )
                    handler?.post { eventSink?.success(data.toFieldJson()) }
                }

                override fun onStartYawing(p0: String?) {
                }
            })
    }

    /**
     * 导航视图接口回调监听
     */
    private fun initRouteGuideViewEvent() {
        // Of these view callbacks, only the full-view button and the back button send events to
        // Dart; the rest only log or do nothing.
        BaiduNaviManagerFactory.getRouteGuideManager()
            .setNaviViewListener(object : IBNaviViewListener() {
                //全览回调
                override fun onFullViewWindowClick(p0: Boolean) {
                    Log.e("listening", "onFullViewWindowClick")
                }

                override fun onBottomBarClick(p0: Action?) {
                    Log.e("listening", "onBottomBarClick")

                }

                override fun onMapClicked(lat: Double, lon: Double) {

                    Log.e("listening", "onMapClicked")
                }

                override fun onZoomLevelChange(p0: Int) {
                }

                override fun onFloatViewClicked() {
                    Log.e("listening", "onFloatViewClicked")

                }

                override fun onMainInfoPanCLick() {
                }

                override fun onMapMoved() {
                }

                override fun onNaviTurnClick() {
                }

                override fun onRefreshBtnClick() {
                }

                override fun onFullViewButtonClick(isFullView: Boolean) {

                    // The isFullView argument is not included; Dart receives only the click.
                    val data = UnifiedONMapNavResponse(
                        "onFullViewButtonClick",
                        ""
                    )
                    eventSink?.success(data.toFieldJson())                }

                //点击设置
                override fun onNaviSettingClick() {
                    Log.e("listening", "onNaviSettingClick")

                }

                //后退回调
                override fun onNaviBackClick() {
                    Log.e("listening", "onNaviBackClick")

                    // Only reports the click; leaving navigation is not triggered here.
                    val data = UnifiedONMapNavResponse(
                        "onNaviBackClick",
                        ""
                    )
                    eventSink?.success(data.toFieldJson())
                }
            })
    }


    /**
     * 初始化语音事件接听器
     */
    private fun initTTSListener() {
        // Both TTS hooks only log; they are registered during initView and cleared again by
        // unInitTTSListener during destroy.
        BaiduNaviManagerFactory.getTTSManager().setOnTTSStateChangedListener(object : IBNTTSManager.IOnTTSPlayStateChangedListener {

            //开始
            override fun onPlayStart() {
                Log.e("BNSDKDemo", "ttsCallback.onPlayStart")
            }

            ///结束
            override fun onPlayEnd(speechId: String) {
                Log.e("BNSDKDemo", "ttsCallback.onPlayEnd")
            }

            override fun onPlayError(code: Int, message: String) {
                Log.e("BNSDKDemo", "ttsCallback.onPlayError")
            }
        })
        // The handler is bound to the main looper, so SDK TTS messages are logged on the main
        // thread.
        BaiduNaviManagerFactory.getTTSManager().setOnTTSStateChangedHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                Log.e("BNSDKDemo", "ttsHandler.msg.what=" + msg.what)
            }
        })
    }

    override fun getView(): View {
        // Builds the view lazily when the lifecycle onCreate has not already done so; otherwise
        // the existing container is returned.
        if (container == null) {
            initView()
        }
        return container!!
    }

    override fun dispose() {
        // 只释放一次
        if (disposed) {
            return
        }
        disposed = true
        // The guide manager and timers are torn down before the channels are detached.
        destroy()
        // The activity may outlive the view, so the view drops its keep-screen-on flag and stops
        // observing the activity and answering the channels.
        (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity.lifecycle.removeObserver(this)
        methodChannel.setMethodCallHandler(null)
        EventChannel(binaryMessenger, EVENT_CHANNEL_NAV_VIEW).setStreamHandler(null)
    }

    override fun onStart(owner: LifecycleOwner) {
        // With the float_window setting on, the SDK is told it is back in the foreground before
        // its onStart.
        if (ONMapUtils.getBoolean(context, "float_window")){
            mRouteGuideManager?.onForeground()
        }
        mRouteGuideManager?.onStart()
    }

    override fun onCreate(owner: LifecycleOwner) {
        initView()
    }

    override fun onResume(owner: LifecycleOwner) {
        Log.e("navonResume", "onResume")
        (context as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mRouteGuideManager?.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.e("navonPause", "onPause")
        mRouteGuideManager?.onPause()
        (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    }

    override fun onStop(owner: LifecycleOwner) {
        // Mirrors onStart: after onStop the SDK is told it went to the background when
        // float_window is set.
        mRouteGuideManager?.onStop()
        if (ONMapUtils.getBoolean(context, "float_window")){
            mRouteGuideManager?.onBackground()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // After dispose has already torn down, the activity's destruction has nothing left to
        // release.
        if (disposed) {
            return
        }
        destroy()
    }

    private fun destroy() {
        // One try wraps every step, so a throw from an earlier step skips the later ones; the
        // catch only prints it.
        try {
            // Navigation is stopped before the guide manager is destroyed, then the TTS hooks are
            // cleared and the manager reference dropped.
            mRouteGuideManager?.stopNavi()
            mRouteGuideManager?.onDestroy(false)
            unInitTTSListener()
            mRouteGuideManager = null
            cancelTimer()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 解除语音事件监听
     */
    private fun unInitTTSListener() {
        // Clears both TTS hooks that initTTSListener set.
        BaiduNaviManagerFactory.getTTSManager().setOnTTSStateChangedListener(null)
        BaiduNaviManagerFactory.getTTSManager().setOnTTSStateChangedHandler(null)
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private fun supportFullScreen(): Boolean {
        // On API 21 and up it makes the status bar see-through with layout behind it and returns
        // true; below that it changes nothing and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = (context as Activity).window
            //5.0以上 设置透明状态栏
            window.statusBarColor = if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M))
                0x2D000000
            else
                Color.TRANSPARENT
            //如果是6.0以上将状态栏文字改为黑色，并图标变黑
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The layout flags are set first and then read back, so in day mode the final
                // value is LAYOUT_STABLE, LAYOUT_FULLSCREEN and LIGHT_STATUS_BAR together.
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                var uiVisibility = window.decorView.systemUiVisibility
                if (mMode == IBNaviListener.DayNightMode.DAY) {
                    uiVisibility = uiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                window.decorView.systemUiVisibility = uiVisibility
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            // Android applies statusBarColor only when the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            return true
        }
        return false
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments are read as a string-keyed map; the handlers below each check for null before
        // using it.
        val params = call.arguments<HashMap<String, Any>>()
        when(call.method) {
            METHOD_ON_CONFIGURATION_CHANGED -> {
                onConfigurationChange(params)
                result.success("success")
            }

            METHOD_REVERSE_GEO_CODE -> reverseGeoCode(params, result)

            METHOD_RESET_DESTINATION -> resetDestination(params, result)

            // Returns whatever the SDK settings manager reports, without conversion.
            METHOD_GET_DAY_NIGHT_MODE -> result.success(BaiduNaviManagerFactory.getProfessionalNaviSettingManager().getDayNightMode(1))

            METHOD_EXIT_NAV -> {
                // Ends guidance immediately, with no confirmation dialog shown.
                mRouteGuideManager?.forceQuitNaviWithoutDialog()
                result.success("success")
            }

            METHOD_ON_PICTURE_IN_PICTURE_MODE_CHANGED -> {
                onPictureInPictureModeChanged(params)
                result.success("success")
            }

            METHOD_MINIMIZE -> {
                minimize(params)
                result.success("success")
            }

            // These pass lifecycle calls from Dart straight to the guide manager, alongside the
            // activity lifecycle observer, and reply with an empty string.
            METHOD_ON_PAUSE -> {
                mRouteGuideManager?.onPause()
                result.success("")
            }

            METHOD_ON_RESUME -> {
                mRouteGuideManager?.onResume()
                result.success("")
            }

            METHOD_ON_STOP -> {
                mRouteGuideManager?.onStop()
                result.success("")
            }
        }
    }

    private fun minimize(params: HashMap<String, Any>?) {
        // The params are not used; the call goes straight to the SDK.
        mRouteGuideManager?.minimize()
    }

    private fun onPictureInPictureModeChanged(params: HashMap<String, Any>?) {
        if (params != null) {
            val newConfig = params["newConfig"]
            // The map must hold isInPictureInPictureMode as a Boolean; a missing or other-typed
            // value makes this cast throw.
            val isInPictureInPictureMode = params["isInPictureInPictureMode"] as Boolean

            // The configuration is rebuilt by serialising the Dart-side map with toFieldJson and
            // parsing it with gson into a Configuration.
            val configuration : Configuration? = gson.fromJson(newConfig?.toFieldJson(), Configuration::class.java)
            // Posted so the SDK call runs on the main looper.
            handler?.post {
                mRouteGuideManager?.onPictureInPictureModeChanged(isInPictureInPictureMode, configuration)
            }
        }
    }

    private fun resetDestination(params: HashMap<String, Any>?, result: MethodChannel.Result) {
        if (params != null) {
            val node = params["node"] as HashMap<*, *>
            val bdBuilder = BNRoutePlanNode.Builder()
            val bdNode = bdBuilder.latitude(node["latitude"].toString().toDouble())
                .longitude(node["longitude"].toString().toDouble())
                .name(node["name"].toString())
                .description(node["description"].toString())
                .build()
            mRouteGuideManager?.resetEndNodeInNavi(bdNode)
        }
        // The reply is "success" even when no params were given and nothing was reset.
        result.success("success")
    }

    private fun reverseGeoCode(map: HashMap<String, Any>?, result: MethodChannel.Result) {
        if (map != null) {
            // lat and lon must arrive as Doubles; other types make these casts throw.
            val lat = map["lat"] as Double
            val lon = map["lon"] as Double
            // Each call gets its own coder, destroyed once it answers, so every call gets its own
            // answer.
            val coder = GeoCoder.newInstance()
            coder.setOnGetGeoCodeResultListener(object : OnGetGeoCoderResultListener {
                override fun onGetGeoCodeResult(geoCodeResult: GeoCodeResult?) {

                }

                override fun onGetReverseGeoCodeResult(reverseGeoCodeResult: ReverseGeoCodeResult?) {
                    coder.destroy()
                    if (reverseGeoCodeResult != null) {
                        // On success the reply is a JSON string of address, adcode, city, cityCode
                        // and the first POI's name, with an empty key when the POI list is null or
                        // empty; an error code gives an empty-string reply.
                        if (reverseGeoCodeResult.error === SearchResult.ERRORNO.NO_ERROR) {
                            val poiList : MutableList<PoiInfo>? = reverseGeoCodeResult.poiList
                            val poi = poiList?.firstOrNull()
                            result.success(
                                mapOf(
                                    "address" to reverseGeoCodeResult.address,
                                    "adcode" to reverseGeoCodeResult.adcode,
                                    "city" to reverseGeoCodeResult.addressDetail.city,
                                    "key" to (poi?.name ?: ""),
                                    "cityCode" to reverseGeoCodeResult.cityCode,
                                ).toFieldJson()
                            )
                        } else {
                            result.success("")
                        }
                    }
                }
            })
            coder.reverseGeoCode(ReverseGeoCodeOption().location(LatLng(lat, lon)))
        }
    }

    private fun onConfigurationChange(params: HashMap<String, Any>?) {
        if (params != null) {
            val newConfig = params["newConfig"]
            // Same rebuilding of a Configuration from the Dart map as for picture-in-picture, then
            // handed to the guide manager.
            val configuration : Configuration? = gson.fromJson(newConfig?.toFieldJson(), Configuration::class.java)
            mRouteGuideManager?.onConfigurationChanged(configuration)
        }
        // Orientation is read from the activity's current resources, not from the passed map;
        // anything other than landscape counts as portrait.
        val orientation = activity.resources?.configuration?.orientation
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                Log.e("orientation: ", "ORIENTATION_LANDSCAPE")
                isLandscape = true
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                Log.e("orientation: ", "ORIENTATION_PORTRAIT")
                isLandscape = false
            }
            else -> {
                Log.e("orientation: ", "ORIENTATION_PORTRAIT")
                isLandscape = false
            }
        }
    }

     fun sendEvent(event: String, data: Any) {
        // Shares the event envelope with the SDK callbacks; MyHandler uses it to report the bottom
        // panel.
        eventSink?.success(UnifiedONMapNavResponse(event, data).toFieldJson())
    }

    /**
     * Holds the view through a WeakReference, so queued messages and timer ticks do not keep it
     * strongly reachable; each use calls ref.get() again and skips when it is gone.
     */
    class MyHandler(private val ref: WeakReference<ONMapNavView>) : Handler(Looper.getMainLooper()) {

        /**
         * Makes the panel reports edge-triggered: one show event and one hide event per
         * transition, not one per 200 ms tick.
         */
        var bottomPanelAlreadyShow: Boolean = false

        override fun handleMessage(msg: Message) {
            try {
                when (msg.what) {
                    MSG_HIDE_VIEW -> {
                        // Every second, the container is searched for views whose text matches
                        // these two labels, and the parent of the first match of each is collapsed
                        // to height zero. Because this repeats on each tick, a matching view that
                        // appears later is also collapsed.
                        val shortcutTexts = ArrayList<View>()
                        val reportTexts = ArrayList<View>()
                        ref.get()?.container?.findViewsWithText(
                            shortcutTexts, "快捷功能", View.FIND_VIEWS_WITH_TEXT
                        )
                        ref.get()?.container?.findViewsWithText(
                            reportTexts, "上报", View.FIND_VIEWS_WITH_TEXT
                        )
                        if (reportTexts.size >= 1) {
                            val expandButton = reportTexts.first()
                            val parent = expandButton.parent as View
                            val layoutParams: ViewGroup.LayoutParams = parent.layoutParams
                            layoutParams.height = 0
                            parent.layoutParams = layoutParams
                        }
                        if (shortcutTexts.size >= 1) {
                            val expandButton = shortcutTexts[0]
                            val parent = expandButton.parent as View
                            val layoutParams: ViewGroup.LayoutParams = parent.layoutParams
                            layoutParams.height = 0
                            parent.layoutParams = layoutParams
                        }
                    }

                    MSG_LISTENING -> {
                        // Tracks the screen y of the view matching this label against the screen
                        // size. Example in portrait with screenHeight 2340: y 1800 with the flag
                        // off sends onBottomPanelShow and sets it; a later y of 2500 sends
                        // onBottomPanelHide and clears it; y exactly 2340 sends nothing.
                        val texts = ArrayList<View>()
                        ref.get()?.container?.findViewsWithText(
                            texts, "导航显示", View.FIND_VIEWS_WITH_TEXT
                        )
                        if (texts.size >= 1) {
                            val coordinate = IntArray(2)
                            texts.first().getLocationOnScreen(coordinate)
                            val y = coordinate[1]
                            val screenMaxValue =
                                if (ref.get()?.isLandscape == true) ref.get()!!.screenWidth else ref.get()!!.screenHeight
                            if (y < screenMaxValue && !bottomPanelAlreadyShow) {
                                bottomPanelAlreadyShow = true
                                ref.get()?.sendEvent("onBottomPanelShow", "")
                            } else if (y > screenMaxValue && bottomPanelAlreadyShow) {
                                bottomPanelAlreadyShow = false
                                ref.get()?.sendEvent("onBottomPanelHide", "")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed tick is only printed; the timers keep sending, so the next tick tries
                // again.
                e.printStackTrace()
            }
        }

        companion object {
            /**
             * Message codes sent by the two timer tasks in startTimer.
             */
            const val MSG_HIDE_VIEW = 1
            const val MSG_LISTENING = 2
        }

    }
}
