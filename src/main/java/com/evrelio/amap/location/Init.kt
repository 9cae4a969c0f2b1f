/*
 * Sets up the location SDK and the path that positions take back to Dart. It opens an event
 * channel whose stream handler stores the sink. It builds a listener that turns each AMapLocation
 * into a UnifiedAMapLocation, serializes it with toFieldJson and pushes it to that sink. It then
 * creates a client bound to that listener. The client and sink are shared state that StartLocate
 * and the background handlers read, so this call must come first.
 */
package com.evrelio.amap.location

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener
import com.evrelio.amap.AmapPlugin
import com.evrelio.amap.navi.LocationMethodHandler
import com.evrelio.amap.utils.toFieldJson

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// 初始化sdk
object Init : LocationMethodHandler {
    private var locationEventChannel: EventChannel? = null
    private var locationListener: AMapLocationListener? = null
    lateinit var locationClient: AMapLocationClient
    /**
     * Null until Dart starts listening; locations that arrive before then are dropped by the safe
     * call in the listener.
     */
    internal var eventSink: EventChannel.EventSink? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // 注册监听定位事件
        locationEventChannel = EventChannel(
            AmapPlugin.flutterPluginBinding.binaryMessenger,
            "com.evrelio/amap/location_event"
        )
        // Each init makes a new channel and handler, so a later listen replaces the stored sink.
        locationEventChannel!!.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {}

        })
        // 初始化监听器
        locationListener = AMapLocationListener { location ->
            eventSink?.success(UnifiedAMapLocation(location).toFieldJson())
        }
        // 初始化定位sdk; a repeated init first releases the earlier client.
        if (this::locationClient.isInitialized) locationClient.onDestroy()
        // The client is built from the attached activity's application context, so activityBinding
        // must already be set.
        locationClient = AMapLocationClient(AmapPlugin.activityBinding.activity.applicationContext).apply {
            setLocationListener(locationListener)
        }
        result.success("初始化成功")
    }
}
