/*
 * Serves two calls on its method channel and reports route planning on its event channel; both
 * init methods must be called with the messenger. init starts the navigation SDK and replies from
 * its success or failure callback. routePlanToNavi builds plan nodes, hands them to the SDK and
 * replies at once, while planning progress arrives later through a main-looper Handler as event
 * JSON. Events only reach Dart while it listens, since eventSink is set and cleared by the stream
 * handler.
 */
package com.github.alrador.on_map.nav

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.IBNRoutePlanManager
import com.baidu.navisdk.adapter.IBaiduNaviManager
import com.github.alrador.on_map.ONMapUtils
import com.github.alrador.on_map.comm.toFieldJson
import com.github.alrador.on_map.data.UnifiedONMapNavResponse
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Baidu navigation SDK set-up and route planning; the guidance itself runs in ONMapNavView.
 */
class ONMapNav(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * Null whenever Dart is not listening; events produced then are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null

    companion object {
        const val METHOD_CHANNEL_ON_MAP_NAV = "com.alrador.onmap/method/ONMapNav"
        const val EVENT_CHANNEL_ON_MAP_NAV = "com.alrador.onmap/event/ONMapNav"
    }

    fun initMethodChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHOD_CHANNEL_ON_MAP_NAV).setMethodCallHandler(this)
    }

    fun initEventChannel(messenger: BinaryMessenger) {
        EventChannel(messenger, EVENT_CHANNEL_ON_MAP_NAV).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A missing nodes argument plans with an empty list; methods not listed get no reply.
        when (call.method) {
            "init" -> init(result)
            "routePlanToNavi" -> routePlanToNavi(call.argument<List<Map<*, *>>>("nodes") ?: listOf(), result)
        }
    }

    /**
     * Replies true once the SDK is initialised, false when it fails.
     */
    private fun init(result: MethodChannel.Result) {
        // External app storage when available, internal files otherwise, as the SDK's root path.
        val root = (context.getExternalFilesDir(null) ?: context.filesDir).path
        BaiduNaviManagerFactory.getBaiduNaviManager().init(context, root, ONMapUtils.APP_FOLDER_NAME,
            object : IBaiduNaviManager.INaviInitListener {
                override fun initSuccess() {
                    // Text-to-speech is set up only after the navigation SDK has initialised.
                    BaiduNaviManagerFactory.getTTSManager().initTTS(context, ONMapUtils.APP_FOLDER_NAME,
                        ONMapUtils.TTS_APP_ID, ONMapUtils.TTS_APP_KEY, ONMapUtils.TTS_SECRET_KEY)
                    result.success(true)
                }

                override fun initFailed(errCode: Int) {
                    // The error code is not passed on; Dart sees only false.
                    result.success(false)
                }
            })
    }

    /**
     * Each node is read as ONMapNavView.resetDestination reads one; the plan's progress comes back
     * as onRoutePlanStart, onRoutePlanSuccess or onRoutePlanFailed events.
     */
    private fun routePlanToNavi(nodes: List<Map<*, *>>, result: MethodChannel.Result) {
        val planNodes = nodes.map { node ->
            BNRoutePlanNode.Builder().latitude(node["latitude"].toString().toDouble())
                .longitude(node["longitude"].toString().toDouble())
                .name(node["name"].toString())
                .description(node["description"].toString())
                .build()
        }
        // Runs on the main looper; returning true marks every message handled, and codes other
        // than the three are ignored.
        val handler = Handler(Looper.getMainLooper()) { msg ->
            val event = when (msg.what) {
                IBNRoutePlanManager.MSG_NAVI_ROUTE_PLAN_START -> "onRoutePlanStart"
                IBNRoutePlanManager.MSG_NAVI_ROUTE_PLAN_SUCCESS -> "onRoutePlanSuccess"
                IBNRoutePlanManager.MSG_NAVI_ROUTE_PLAN_FAILED -> "onRoutePlanFailed"
                else -> null
            }
            // The event JSON carries the event name with an empty second field.
            event?.let { eventSink?.success(UnifiedONMapNavResponse(it, "").toFieldJson()) }
            true
        }
        BaiduNaviManagerFactory.getRoutePlanManager().routePlanToNavi(planNodes, 0, null, handler)
        // Replies before planning ends; the outcome arrives only as an event.
        result.success("success")
    }
}
