/*
 * Connects Flutter to the AMap navigation and location SDK on Android. On engine attach it
 * registers a general method channel and two routing channels, which look up handlers by method
 * name in the maps from FunctionHandler.kt. It also registers an event channel whose sink is
 * stored on MPRouteNaviActivity, so navigation events can reach Dart. The engine and activity
 * bindings are kept in companion statics, so onAttachedToEngine and onAttachedToActivity must run
 * before any code reads them, buildNotification included.
 */
package com.evrelio.amap

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.annotation.NonNull

import com.amap.api.navi.NaviSetting
import com.evrelio.amap.navi.MPRouteNaviActivity

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** AmapPlugin */
class AmapPlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware {
    /**
     * Static storage lets code outside this instance reach the bindings; reading either one before
     * its attach callback has set it throws UninitializedPropertyAccessException.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var activityBinding: ActivityPluginBinding

        @SuppressLint("StaticFieldLeak")
        lateinit var flutterPluginBinding: FlutterPluginBinding
    }

    private lateinit var channel: MethodChannel

    /**
     * Set once the notification channel has been created, so later buildNotification calls skip
     * creating it; the flag lives on the instance, not in the companion.
     */
    var isCreateChannel = false
    private var notificationManager: NotificationManager? = null
    /**
     * User-visible channel name; the channel id is the package name.
     */
    private val NOTIFICATION_CHANNEL_NAME = "BackgroundLocation"

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        // MPRouteNaviActivity keeps its own reference to the engine binding alongside the
        // companion copy.
        MPRouteNaviActivity.flutterPluginBinding = flutterPluginBinding
        Companion.flutterPluginBinding = flutterPluginBinding
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.evrelio/amap")
        channel.setMethodCallHandler(this)

        val naviChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.evrelio/amap/method/navi"
        )
        // Dispatches by exact method name, e.g. "navi#startNavi" resolves to StartNavi; a name
        // absent from the map is answered with notImplemented.
        naviChannel.setMethodCallHandler { call, result ->
            val methodHandler = NAVI_METHOD_HANDLER[call.method]
            methodHandler?.onMethodCall(call, result) ?: result.notImplemented()
        }

        val locationChannel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.evrelio/amap/method/location"
        )
        locationChannel.setMethodCallHandler { call, result ->
            val methodHandler = LOCATION_METHOD_HANDLER[call.method]
            methodHandler?.onMethodCall(call, result) ?: result.notImplemented()
        }

        val eventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "com.evrelio/amap/event/navi"
        )
        // Only one sink is held at a time: a new listen replaces it, and cancel clears it, so
        // nothing reaches Dart until the next listen.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                MPRouteNaviActivity.eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                MPRouteNaviActivity.eventSink = null
            }
        })
    }

    /**
     * Only "getPlatformVersion" is answered on this channel; a device running Android 13 returns
     * "Android 13".
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Companion.activityBinding = binding
        // The privacy show and agree flags are passed to the AMap SDK every time the plugin
        // attaches to an activity, using the application context.
        NaviSetting.updatePrivacyShow(binding.activity.applicationContext, true, true)
        NaviSetting.updatePrivacyAgree(binding.activity.applicationContext, true)
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Replacing the binding after a configuration change makes later activity lookups use the
        // recreated activity.
        Companion.activityBinding = binding
    }

    override fun onDetachedFromActivity() {
    }

    /**
     * Depends on activityBinding, so it can only be called after onAttachedToActivity.
     */
    fun buildNotification(title: String, content: String): Notification {
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The manager is fetched lazily and only on Android O and above, where channels exist.
            if (notificationManager == null) {
                notificationManager =
                    activityBinding.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            val channelId = activityBinding.activity.packageName
            // The channel id equals the package name, so creation runs once per instance and the
            // builder below reuses the same id.
            if (!isCreateChannel) {
                val notificationChannel = NotificationChannel(
                    channelId,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationChannel.enableLights(true) //是否开启通知指示灯
                notificationChannel.lightColor = Color.BLUE //指示灯颜色
                notificationChannel.setShowBadge(true) //是否在桌面图标上显示此渠道的角标
                notificationManager?.createNotificationChannel(notificationChannel)
                isCreateChannel = true
            }
            builder = Notification.Builder(
                activityBinding.activity.applicationContext, channelId
            )
        } else {
            builder = Notification.Builder(activityBinding.activity.applicationContext)
        }
        // Explicit intent targeting the current activity's class, so tapping the notification
        // opens that activity.
        val nfIntent = Intent(
            activityBinding.activity.applicationContext,
            activityBinding.activity.javaClass
        )
        val pendingIntent = PendingIntent.getActivity(
            activityBinding.activity.applicationContext,
            0,
            nfIntent,
            // Android 12 targets must state mutability; FLAG_IMMUTABLE exists from Android M.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )
        builder.setContentTitle(title)
            .setContentText(content)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.zx_ic_launcher)
            .setContentIntent(pendingIntent)
        // Pre-Jelly Bean builders lack build(), so the deprecated notification property is read
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build()
        }
        return builder.notification
    }
}
