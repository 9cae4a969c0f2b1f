/*
 * Hosts a route and navigation screen, built on the AMap route activity, that Flutter drives over
 * two channels. A method channel lets Dart set texts on two overlay windows and attach them. A
 * shared event sink sends lifecycle events, button taps and navigation callbacks back as JSON.
 * initView inflates both overlays in onCreate, so every lateinit view exists before any channel
 * call or add method touches it. The flags addFloatView and addPanelView record which overlay is
 * attached, so adds are not repeated and onDestroy removes only what is there. NaviEventHandler
 * forwards SDK callbacks to the same sink and sets hasStartNav, which hideView reads to decide
 * whether to hide the route-planning controls.
 */
package com.evrelio.amap.navi

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.PersistableBundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.amap.api.navi.AMapNavi
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapRouteActivity
import com.amap.api.navi.INaviInfoCallback
import com.amap.api.navi.model.AMapNaviLocation
import com.amap.api.navi.model.NaviPoi
import com.amap.api.navi.view.PoiInputSearchWidget
import com.evrelio.amap.AmapPlugin
import com.evrelio.amap.R
import com.evrelio.amap.utils.getDp
import com.evrelio.amap.utils.toFieldJson

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList

/**
 * Overlay views, attach flags and the animator belong to each instance, while the sink, the plugin
 * binding and the navigation flag live in the companion and are shared by every instance.
 */
class MPRouteNaviActivity : AmapRouteActivity() {

    companion object {
        /**
         * Set true by onStartNavi and false when onExitPage gets page type 1; while it is false,
         * each onResume hides the route-planning buttons through hideView.
         */
        var hasStartNav = false
        /**
         * Every event goes out through this sink with a safe call, so while it is null all events
         * are dropped without error.
         */
        var eventSink: EventChannel.EventSink? = null
        /**
         * Must be assigned before onCreate runs, because initMethodHandler reads it right away and
         * reading an unset lateinit throws.
         */
        lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding

        /** The instance whose handler the route channel holds; only it clears the handler. */
        private var handlerOwner: MPRouteNaviActivity? = null
    }

    /**
     * True while floatViewRoot is attached to the window manager; it guards addView, which throws
     * if the same view is added twice, and tells onDestroy whether removal is needed.
     */
    var addFloatView = false

    /**
     * Shared by openPanel, addPanelView and closePanel, so the panel can be attached and detached
     * repeatedly without a double add or a double remove.
     */
    var addPanelView = false

    /**
     * Holds the pulsing animator from the latest addFloatView; it is paused in onPause, resumed in
     * onResume and cancelled in onDestroy.
     */
    var fakeAnimator: ObjectAnimator? = null

    /**
     * initView runs before initMethodHandler, so a channel call that arrives at once already finds
     * the lateinit views assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("MPRouteNaviActivity", "onCreate\uff1a" + AmapNaviPage.getInstance().naviType)
        initView()
        initMethodHandler()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.e("onLowMemory", "11111111111111")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.e("onTrimMemory", "level:" + level)
    }

    /**
     * Back presses are consumed and never reach super, so this screen closes only through exitNavi
     * or the SDK's exit path in onExitPage.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                true
            }
            else -> {
                super.onKeyDown(keyCode, event)
            }
        }

    }

    /**
     * Registering replaces any handler already set on this channel name, so the newest instance
     * receives the calls; recording it as owner stops an older instance's onDestroy from clearing
     * it.
     */
    private fun initMethodHandler() {
        handlerOwner = this
        MethodChannel(
                flutterPluginBinding.binaryMessenger, "com.evrelio/amap/method/MPRouteNavi"
        ).setMethodCallHandler { call, result ->
            val value = call.argument<String>("text") ?: ""
            // A missing "text" argument becomes an empty string, so the set* calls then blank
            // their view; exitNavi and addViews ignore the value.
            when (call.method) {
                "exitNavi" -> {
                    AmapNaviPage.getInstance().exitRouteActivity()
                    result.success("success")
                }
                "setDistance" -> {
                    this.setDistance(value)
                    result.success("success")
                }
                "setPrice" -> {
                    this.setPrice(value)
                    result.success("success")
                }
                "setHeaderTitle" -> {
                    this.setHeaderTitle(value)
                    result.success("success")
                }
                "setStartText" -> {
                    this.setStartText(value)
                    result.success("success")
                }
                "setDataText" -> {
                    this.setDataText(value)
                    result.success("success")
                }
                "setEndText" -> {
                    this.setEndText(value)
                    result.success("success")
                }
                "addViews" -> {
                    // The float button is attached first and then the full-screen panel, so the
                    // panel is open right away; a repeat call restarts the pulse but adds no
                    // second window.
                    this.addFloatView()
                    this.addPanelView()
                    result.success("success")
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * This and the setters below write straight into views inflated by initView, so they work
     * whether or not the overlays are attached yet.
     */
    fun setDistance(distance: String) {
        distanceTextView.text = distance
    }

    fun setPrice(price: String) {
        priceTextView.text = price
    }

    fun setStartText(start: String) {
        startTextView.text = start
    }

    fun setEndText(end: String) {
        endTextView.text = end
    }

    fun setHeaderTitle(title: String) {
        headerTitle.text = title
    }

    fun setDataText(data: String){
        dataValueTextView.text = data
    }

    lateinit var priceTextView: TextView

    lateinit var distanceTextView: TextView

    lateinit var floatFakeBg: View

    lateinit var dataGroup: View

    lateinit var normalGroup: View

    /**
     * Both layouts are inflated with no parent because each one later becomes the root of its own
     * window, which is why the inflate lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    fun initView() {
        floatViewRoot = LayoutInflater.from(this).inflate(R.layout.float_btn_view, null)
        priceTextView = floatViewRoot.findViewById(R.id.txtPrice)
        distanceTextView = floatViewRoot.findViewById(R.id.txtDistance)
        dataGroup = floatViewRoot.findViewById(R.id.dataGroup)
        normalGroup = floatViewRoot.findViewById(R.id.normalGroup)
        floatFakeBg = floatViewRoot.findViewById(R.id.floatFakeBg)
        floatView = floatViewRoot.findViewById(R.id.floatView)

        floatView.setOnClickListener {
            openPanel()
        }


        panelView = LayoutInflater.from(this).inflate(R.layout.panel_view, null)
        panel = panelView.findViewById(R.id.panel)
        panelBackground = panelView.findViewById(R.id.panelBg)
        panelHeader = panelView.findViewById(R.id.header)
        headerTitle = panelView.findViewById(R.id.headerTitle)
        startTextView = panelView.findViewById(R.id.txtStart)
        endTextView = panelView.findViewById(R.id.txtEnd)
        dataValueTextView = panelView.findViewById(R.id.txtData)
        cancelBtn = panelView.findViewById(R.id.btnCancel)
        finishBtn = panelView.findViewById(R.id.btnFinish)
        desBtn = panelView.findViewById(R.id.btnDes)
        endBg = panelView.findViewById(R.id.endBg)

        // Cancel, finish and destination each send their event name with an empty payload, and
        // only after the user confirms in the dialog.
        cancelBtn.setOnClickListener {
            showAlertDialog("是否需要取消订单?(当前操作不可恢复)") {
                val response = UnifiedAMapNaviResponse("onCancelClick", "")
                eventSink?.success(response.toFieldJson())
            }
        }

        finishBtn.setOnClickListener {
            showAlertDialog("是否结束所有行程并进行结算?") {
                val response = UnifiedAMapNaviResponse("onFinishClick", "")
                eventSink?.success(response.toFieldJson())
            }
        }

        desBtn.setOnClickListener {
            showAlertDialog("是否结束当前行程?") {
                val response = UnifiedAMapNaviResponse("onDesClick", "")
                eventSink?.success(response.toFieldJson())
            }
        }

        // The destination-address area sends its event at once, with no confirmation dialog.
        endBg.setOnClickListener {
            val response = UnifiedAMapNaviResponse("clickDestinationAddress", "")
            eventSink?.success(response.toFieldJson())
        }

        // The header and the background both close the panel, while the panel's own listener below
        // takes clicks on the panel itself.
        panelHeader.setOnClickListener {
            closePanel()
        }

        panel.setOnClickListener {
            // do something to eat click event.
        }

        panelBackground.setOnClickListener {
            closePanel()
        }
    }

    lateinit var floatViewRoot: View
    lateinit var floatView: View
    @SuppressLint("ClickableViewAccessibility")
    fun addFloatView() {
        val mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(outMetrics)

        val params: WindowManager.LayoutParams = WindowManager.LayoutParams()

        params.format = PixelFormat.RGBA_8888
        params.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL

        // Example: if getDp(68) returns 204 on a screen 2400 pixels tall, the window is 204 by 204
        // and sits at x = 20 and y = 1200 + 204 = 1404 from the top left.
        params.width = getDp(68)
        params.height = getDp(68)

        params.gravity = Gravity.TOP or Gravity.START
        params.x = 20
        params.y = outMetrics.heightPixels / 2 + getDp(68)

        // The previous animator is cancelled first so two animators never fight over the same
        // alpha.
        fakeAnimator?.cancel()
        // Alpha runs from 1 to 0 in 800 ms and then back again, forever, so each repeat marks one
        // 800 ms half cycle.
        val anim = ObjectAnimator.ofFloat(floatFakeBg, "alpha", 1f, 0f);
        anim.repeatCount = ObjectAnimator.INFINITE
        anim.repeatMode = ObjectAnimator.REVERSE
        anim.duration = 800
        anim.start()
        var time = 0
        // The listener counts repeats. On every fifth one, about 4000 ms apart, it flips the two
        // groups and resets the counter. Adding it after start misses nothing, since the first
        // repeat comes 800 ms later.
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator) {
                super.onAnimationRepeat(animation)
                time++
                if (time % 5 == 0) {
                    time = 0
                    switchFloatView()
                }
            }
        })
        fakeAnimator = anim

        // A second addFloatView call cancels the earlier animator and starts a new one, but does
        // not add the window again.
        if(!addFloatView) {
            mWindowManager.addView(floatViewRoot, params)
            addFloatView = true
        }

    }

    lateinit var panelView: View
    lateinit var panel: View
    lateinit var panelBackground: View
    lateinit var panelHeader: View
    lateinit var headerTitle: TextView
    lateinit var startTextView: TextView
    lateinit var endTextView: TextView
    lateinit var dataValueTextView: TextView
    lateinit var cancelBtn: View
    lateinit var finishBtn: View
    lateinit var desBtn: View
    lateinit var endBg: View

    /**
     * Opened by a tap on the float button. The window fills the display size measured now and sets
     * no flags, so it takes focus and all touches. It does nothing if the panel is already
     * attached.
     */
    fun openPanel() {
        val mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(outMetrics)

        val params: WindowManager.LayoutParams = WindowManager.LayoutParams()

        params.format = PixelFormat.RGBA_8888

        params.width = outMetrics.widthPixels
        params.height = outMetrics.heightPixels

        params.gravity = Gravity.TOP or Gravity.START
        params.x = 0
        params.y = 0

        if (!addPanelView) {
            mWindowManager.addView(panelView, params)
            addPanelView = true
        }
    }

    /**
     * removeViewImmediate detaches at once. Clearing the flag lets openPanel or addViews attach
     * the panel again later.
     */
    fun closePanel() {
        val mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (addPanelView) {
            mWindowManager.removeViewImmediate(this.panelView)
            addPanelView = false
        }
    }

    /**
     * Each group flips between VISIBLE and GONE, and any other visibility is left as it is; if one
     * group starts visible and the other gone, they take turns.
     */
    fun switchFloatView() {
        if (this.dataGroup != null) {
            if (this.dataGroup.visibility == View.VISIBLE) {
                this.dataGroup.visibility = View.GONE
            } else if (this.dataGroup.visibility == View.GONE) {
                this.dataGroup.visibility = View.VISIBLE
            }
        }
        if (this.normalGroup != null) {
            if (this.normalGroup.visibility == View.VISIBLE) {
                this.normalGroup.visibility = View.GONE
            } else if (this.normalGroup.visibility == View.GONE) {
                this.normalGroup.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Uses the same full-screen parameters as openPanel and is reached only through the addViews
     * channel call.
     */
    private fun addPanelView() {
        val mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(outMetrics)

        val params: WindowManager.LayoutParams = WindowManager.LayoutParams()

        params.format = PixelFormat.RGBA_8888

        params.width = outMetrics.widthPixels
        params.height = outMetrics.heightPixels

        params.gravity = Gravity.TOP or Gravity.START
        params.x = 0
        params.y = 0

        if (!addPanelView) {
            mWindowManager.addView(panelView, params)
            addPanelView = true
        }
    }

    /**
     * Android calls this overload only for activities that persist across restarts; normal
     * creation goes through the single-argument onCreate, which builds the views.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        Log.e("MPRouteNaviActivity", "onCreate2")
    }

    /**
     * Each callback wraps an event name and its payload in a UnifiedAMapNaviResponse and sends its
     * toFieldJson through the companion's sink; the three custom-view getters send nothing.
     */
    class NaviEventHandler(
            private val from: UnifiedAMapNaviPoi,
            private val to: UnifiedAMapNaviPoi,
            private val wayPoints: List<UnifiedAMapNaviPoi> = ArrayList(),
    ): INaviInfoCallback {

        private val TAG = "INaviInfoCallback"

        override fun onInitNaviFailure() {
            Log.e(TAG, "onInitNaviFailure: ")
            val response = UnifiedAMapNaviResponse("onInitNaviFailure", "")
            eventSink?.success(response.toFieldJson())
        }

        override fun onGetNavigationText(txt: String?) {
            Log.e(TAG, "onGetNavigationText: ")

            val response = UnifiedAMapNaviResponse("onGetNavigationText", txt)
            eventSink?.success(response.toFieldJson())
        }

        /**
         * A null location is only logged and produces no event.
         */
        override fun onLocationChange(loc: AMapNaviLocation?) {
            Log.e(TAG, "onLocationChange: ")
            Log.e("onLocationChange", loc?.toFieldJson().toString())
            loc?.let {
                val response = UnifiedAMapNaviResponse("onLocationChange", UnifiedAMapNaviLocation(it))
                eventSink?.success(response.toFieldJson())
            }

        }

        override fun onArriveDestination(isEmulaterNavi: Boolean) {
            Log.e(TAG, "onArriveDestination: ")
            val response = UnifiedAMapNaviResponse("onArriveDestination", isEmulaterNavi)
            eventSink?.success(response.toFieldJson())
        }

        /**
         * The flag is set after the event is sent, so later resumes leave the route-planning
         * controls visible.
         */
        override fun onStartNavi(type: Int) {
            Log.e(TAG, "onStartNavi: ")
            val response = UnifiedAMapNaviResponse("onStartNavi", type)
            eventSink?.success(response.toFieldJson())
            hasStartNav = true
        }

        /**
         * The payload is the path AMapNavi holds right now rather than the ids given; this needs
         * AmapPlugin.activityBinding to be set already.
         */
        override fun onCalculateRouteSuccess(ids: IntArray) {
            val path = AMapNavi.getInstance(AmapPlugin.activityBinding.activity.applicationContext).naviPath
            val response = UnifiedAMapNaviResponse("onCalculateRouteSuccess", path)
            eventSink?.success(response.toFieldJson())
        }

        override fun onCalculateRouteFailure(errorInfo: Int) {
            Log.e(TAG, "onCalculateRouteFailure: ")
            val response = UnifiedAMapNaviResponse("onCalculateRouteFailure", errorInfo)
            eventSink?.success(response.toFieldJson())
        }

        override fun onStopSpeaking() {
            Log.e(TAG, "onStopSpeaking: ")
            val response = UnifiedAMapNaviResponse("onStopSpeaking", "")
            eventSink?.success(response.toFieldJson())
        }

        override fun onReCalculateRoute(type: Int) {
            Log.e(TAG, "onReCalculateRoute: ")
            val response = UnifiedAMapNaviResponse("onReCalculateRoute", type)
            eventSink?.success(response.toFieldJson())
        }

        /**
         * Page type 1 resets hasStartNav and closes the route activity without sending any event,
         * type 2 is forwarded, and all other types are ignored.
         */
        override fun onExitPage(pageType: Int) {
            Log.e(TAG, "onExitPage: " + pageType)
            when(pageType) {
                1 -> {
                    hasStartNav = false
                    AmapNaviPage.getInstance().exitRouteActivity()
                }
                2 -> {
                    val response = UnifiedAMapNaviResponse("onExitPage", pageType)
                    eventSink?.success(response.toFieldJson())
                }
            }
        }

        override fun onStrategyChanged(strategy: Int) {
            Log.e(TAG, "onStrategyChanged: ")
            val response = UnifiedAMapNaviResponse("onStrategyChanged", strategy)
            eventSink?.success(response.toFieldJson())
        }

        override fun onArrivedWayPoint(wayID: Int) {
            Log.e(TAG, "onArrivedWayPoint: ")
            val response = UnifiedAMapNaviResponse("onArrivedWayPoint", wayID)
            eventSink?.success(response.toFieldJson())
        }

        override fun onMapTypeChanged(mapType: Int) {
            Log.e(TAG, "onMapTypeChanged: ")
            val response = UnifiedAMapNaviResponse("onMapTypeChanged", mapType)
            eventSink?.success(response.toFieldJson())
        }

        override fun onNaviDirectionChanged(naviMode: Int) {
            Log.e(TAG, "onNaviDirectionChanged: ")
            val response = UnifiedAMapNaviResponse("onNaviDirectionChanged", naviMode)
            eventSink?.success(response.toFieldJson())
        }

        override fun onDayAndNightModeChanged(mode: Int) {
            Log.e(TAG, "onDayAndNightModeChanged: ")
            val response = UnifiedAMapNaviResponse("onDayAndNightModeChanged", mode)
            eventSink?.success(response.toFieldJson())
        }

        override fun onBroadcastModeChanged(mode: Int) {
            Log.e(TAG, "onBroadcastModeChanged: ")
            val response = UnifiedAMapNaviResponse("onBroadcastModeChanged", mode)
            eventSink?.success(response.toFieldJson())
        }

        override fun onScaleAutoChanged(enable: Boolean) {
            Log.e(TAG, "onScaleAutoChanged: ")
            val response = UnifiedAMapNaviResponse("onScaleAutoChanged", enable)
            eventSink?.success(response.toFieldJson())
        }

        /**
         * Returns null, so no custom view is supplied; the same holds for the bottom and middle
         * getters.
         */
        override fun getCustomNaviView(): View? {
            return null
        }

        override fun getCustomNaviBottomView(): View? {
            return null
        }

        override fun getCustomMiddleView(): View? {
            return null
        }
    }

    /**
     * Runs only before navigation has started. Safe calls skip any id that is missing from the
     * layout now shown. The header gets a callback whose actions do nothing except log clicks,
     * with onSwitch returning true.
     */
    fun hideView() {
        if(!hasStartNav) {
            findViewById<View>(com.amap.api.navi.R.id.navi_sdk_rl_iv_switch)?.visibility = View.GONE
            findViewById<View>(com.amap.api.navi.R.id.navi_sdk_rl_iv_add)?.visibility = View.GONE
            findViewById<View>(com.amap.api.navi.R.id.navi_sdk_rl_iv_back)?.visibility = View.GONE
            findViewById<View>(com.amap.api.navi.R.id.navi_sdk_route_select_foot_emulatornavi_btn)?.visibility = View.GONE
            findViewById<PoiInputSearchWidget>(com.amap.api.navi.R.id.navi_sdk_lbs_route_header)
                    ?.setCallback(object : PoiInputSearchWidget.Callback {
                        override fun onBack() {

                        }
                        override fun onSwitch(): Boolean {
                            return true
                        }
                        override fun onSwitchFail() {

                        }
                        override fun onStartChooseMid() {
                        }
                        override fun onFinishChooseMid() {
                        }
                        override fun onDelete(index: Int, poi: NaviPoi?) {
                        }
                        override fun onClick(clickType: Int, index: Int, poi: NaviPoi?) {
                            Log.e("searchWidget", "callback onClick:"+clickType+","+index)
                        }
                    })
        }

    }

    /**
     * Each resume sends onResume and resumes an animator paused in onPause. It also calls hideView
     * again, so the controls are hidden whenever the screen comes back before navigation starts.
     */
    override fun onResume() {
        super.onResume()
        val response = UnifiedAMapNaviResponse("onResume", "")
        eventSink?.success(response.toFieldJson())
        fakeAnimator?.let {
            if(it.isPaused) {
                it.resume()
            }
        }
        Log.e("MPRouteNaviActivity", "onResume\uff1a"+ AmapNaviPage.getInstance().isNaviPage)
        hideView()
    }

    override fun onStop() {
        super.onStop()
        val response = UnifiedAMapNaviResponse("onStop", "")
        eventSink?.success(response.toFieldJson())
    }

    override fun onPause() {
        super.onPause()
        fakeAnimator?.let {
            // Only a running animator is paused, which pairs with onResume resuming only a paused
            // one.
            if(it.isRunning) {
                it.pause()
            }
        }
    }

    /**
     * The animator is cancelled so its listener stops flipping views. Windows added through this
     * activity's window manager are then removed, and their flags cleared, before the activity
     * goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        fakeAnimator?.cancel()
        fakeAnimator = null
        val mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if(addFloatView) {
            mWindowManager.removeView(floatViewRoot)
            addFloatView = false
        }
        if(addPanelView) {
            mWindowManager.removeView(panelView)
            addPanelView = false
        }
        // A newer route screen may already hold the channel; only the owner clears it.
        if (handlerOwner == this) {
            // A new MethodChannel with the same messenger and name reaches the same registration,
            // so passing null removes the handler set in initMethodHandler.
            MethodChannel(flutterPluginBinding.binaryMessenger, "com.evrelio/amap/method/MPRouteNavi")
                    .setMethodCallHandler(null)
            handlerOwner = null
        }
        // onDestroy is sent last, after the overlays and the channel handler have been cleaned up.
        val response = UnifiedAMapNaviResponse("onDestroy", "")
        eventSink?.success(response.toFieldJson())
    }

    /**
     * onConfirm runs only from the positive button; the negative button just lets the dialog
     * dismiss with no event.
     */
    private fun showAlertDialog(content: String, onConfirm: () -> Unit) {
        val builder = AlertDialog.Builder(this).apply {
            setTitle("提示")
            setMessage(content)
            setNegativeButton("取消", DialogInterface.OnClickListener { _, _ ->

            })
            setPositiveButton("确定", DialogInterface.OnClickListener { _, _ ->
                onConfirm()
            })
        }

        builder.create().show()
    }

}
