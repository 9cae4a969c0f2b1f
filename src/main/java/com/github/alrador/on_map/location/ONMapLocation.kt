/*
 * Connects Baidu location services to Flutter. Dart calls the MethodChannel handler to start, stop
 * or restart a continuous foreground location client, or to run one-shot lookups. Each continuous
 * fix is sent to Dart over an EventChannel. Both initMethodChannel and initEventChannel must be
 * called with the messenger. Continuous updates reach Dart only after the Dart side listens,
 * because the listener writes to the sink captured in onListen. The continuous client is created
 * once per instance and shared by start, stop and restart. Each one-shot call builds its own
 * client, answers from that client's first callback and stops it once a location arrives.
 */
package com.github.alrador.on_map.location

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.baidu.location.LocationClient
import com.baidu.location.LocationClientOption
import com.github.alrador.on_map.R
import com.github.alrador.on_map.comm.toFieldJson
import com.github.alrador.on_map.data.UnifiedONMapViewResponse
import com.github.alrador.on_map.map.UnifiedONMapLatLng
import com.github.alrador.on_map.map.UnifiedONMapLocation

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

/**
 *  EventChannel 标志
 */
const val EVENT_CHANNEL_ON_MAP_LOCATION = "com.alrador.onmap/event/ONMapLocation"

/**
 *  MethodChannel 标志
 */
const val METHOD_CHANNEL_ON_MAP_LOCATION = "com.alrador.onmap/method/ONMapLocation"

/**
 *  定位处理
 */
class ONMapLocation(
    val context: Context,
    val activity: Activity
)  : MethodChannel.MethodCallHandler {

    /**
     * Created with the instance, so startLocation, stopLocation and reStart all act on this one
     * client.
     */
    private var mLocationClient: LocationClient? = LocationClient(context)

    /**
     * Stays null until Dart starts listening, so continuous fixes that arrive earlier are dropped
     * by the safe call in the listener.
     */
    private var eventSink: EventChannel.EventSink? = null

    private var myLocation: BDLocation? = null

    companion object {
        private const val METHOD_START_LOCATION = "startLocation"
        private const val METHOD_STOP_LOCATION = "stopLocation"
        private const val METHOD_GET_GPS_LOCATION = "getGPSLocation"
        private const val METHOD_GET_LOCATION = "getLocation"
        private const val METHOD_RE_START = "reStart"
    }

    /**
     *  开始定位
     */
    private fun startLocation(interval: Int) {
        // Builds the options for continuous updates; the scan span is the interval passed in by
        // Dart, unchanged.
        val option = LocationClientOption().apply {
            locationMode = LocationClientOption.LocationMode.Hight_Accuracy
            openGps = true
            scanSpan = interval
            setIsNeedAddress(true)
            isIgnoreKillProcess = true
            isNeedAltitude = true
            mIsNeedDeviceDirect = true
            setOpenAutoNotifyMode()
            setLocationPurpose(LocationClientOption.BDLocationPurpose.Transport)
        }

        // Notification channels exist only from Android O, and the builder below posts to the same
        // "loc_service" id, so the channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("loc_service", "Background Location Service")
        }

        // 开启前台服务
        var notification = Notification()
        // If building the notification throws, the blank Notification created above is handed to
        // the client instead.
        try {
            val nfIntent = Intent(context, activity::class.java)
            notification = NotificationCompat.Builder(context, "loc_service")
                .setOngoing(true)
                .setContentIntent(
                    // Android 12 targets must state mutability; FLAG_IMMUTABLE exists from Android M.
                    PendingIntent.getActivity(activity, 0, nfIntent,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
                )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("正在运行")
                .setWhen(System.currentTimeMillis())
                .setContentTitle("示例应用正在为你服务")
                .setContentText("正在运行")
                .build()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // The foreground notification is enabled before start, using id 1001.
        mLocationClient?.enableLocInForeground(1001, notification)

        // The options and the listener are set before start so that the first fix uses them and is
        // delivered.
        mLocationClient?.locOption = option
        mLocationClient?.registerLocationListener(locListener)
        mLocationClient?.start()
    }

    /**
     * 创建通知渠道
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String) {
        // IMPORTANCE_HIGH makes the channel prominent; creating it again with the same id does not
        // add a second channel.
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
    }

    /**
     *  结束定位
     */
    private fun stopLocation() {
        // Leaves foreground mode first (true also removes its notification), then stops the shared
        // client, which reStart can later resume.
        mLocationClient?.disableLocInForeground(true)
        mLocationClient?.stop()
    }

    /**
     *   定位监听
     */
    private val locListener: BDAbstractLocationListener = object : BDAbstractLocationListener() {
        // A null location is ignored, so nothing is sent for it.
        override fun onReceiveLocation(location: BDLocation?) {
            if (location != null) {
                Log.e("onReceiveLocation", "lat=${location.latitude},lon=${location.longitude},city=${location.city}")

                myLocation = location
                val addr = location.addrStr
                val city = location.city
                // Only the first POI's name is kept, or an empty string when the list is null or
                // empty.
                val poi = location.poiList?.firstOrNull()?.name ?: ""
                val latitude = location.latitude
                val longitude = location.longitude
                // Converts km/h to m/s, for example 36 km/h × 0.2778 ≈ 10.0 m/s.
                val speed = (location.speed * 0.2778).toFloat()
                val gpsTime = location.time
                val cityCode = location.cityCode
                // Uses the device clock when the fix arrives, unlike getLocation, which reports
                // the SDK's delayTime.
                val dateTime = System.currentTimeMillis()
                val bearing = location.direction
                val altitude = location.altitude
                val accuracy = location.radius
                val cityId = location.adCode
                // Uses the 13-argument form, so continuous updates carry no province, district or
                // township, unlike getLocation.
                val locData = UnifiedONMapLocation(
                    addr,
                    city,
                    poi,
                    latitude,
                    longitude,
                    speed,
                    gpsTime,
                    cityCode,
                    dateTime,
                    bearing,
                    altitude,
                    accuracy,
                    cityId)
                // Tagged "onLocationUpdate" so the Dart side can tell this event apart in the
                // stream.
                val locationFlutter = UnifiedONMapViewResponse(
                    "onLocationUpdate",
                    locData
                )

                // The serialized response is sent only if a listener is attached.
                eventSink?.success(locationFlutter.toFieldJson())
            }
        }
    }

    /**
     * Registers the stream handler that captures the sink used by the continuous listener.
     */
    fun initEventChannel(messenger: BinaryMessenger) {
        EventChannel(messenger, EVENT_CHANNEL_ON_MAP_LOCATION)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    eventSink = events
                }

                // Cancelling leaves the stored sink unchanged.
                override fun onCancel(arguments: Any?) {}

            })
    }

    /**
     * Routes every call on the method channel to onMethodCall below.
     */
    fun initMethodChannel(messenger: BinaryMessenger) {
        MethodChannel(messenger, METHOD_CHANNEL_ON_MAP_LOCATION)
            .setMethodCallHandler(this)
    }

    /**
     * Dispatches by method name. The two lookups reply later from SDK callbacks, while the other
     * branches reply at once.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments may be null; startLocation runs only when a map arrives, and replies an error
        // without one.
        val argument = call.arguments<HashMap<*, *>>()
        when (call.method) {
            METHOD_START_LOCATION -> argument?.also {
                // The "interval" entry must be present as an Int, or the cast throws before any
                // reply is sent.
                val interval = it["interval"] as Int
                startLocation(interval)
                result.success("ok")
            } ?: result.error("arguments == null", "arguments == null", null)
            METHOD_STOP_LOCATION -> {
                stopLocation()
                result.success("ok")
            }
            METHOD_GET_GPS_LOCATION -> {
                getGPSLocation(result)
            }
            METHOD_GET_LOCATION -> {
                getLocation(result)
            }
            METHOD_RE_START -> {
                // Restarts the shared client with whatever options it already holds.
                mLocationClient?.restart()
                result.success("ok")
            }
            else -> result.notImplemented()
        }
    }

    /**
     * One-shot coordinate lookup on a fresh client, so it does not change the options of the
     * continuous client.
     */
    private fun getGPSLocation(result: MethodChannel.Result) {
        val client = LocationClient(context)
        client.locOption = LocationClientOption().apply {
            openGps = true
            //通用（gps+wifi/基站）定位需要更改坐标系到GCJ02
            coorType = "gcj02"
            //单次定位
            scanSpan = 0
        }

        // Only the first callback is answered, because the client is stopped at the end of every
        // non-null branch.
        client.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                if (location === null) {
                    throw NullPointerException()
                }

                // An offline, GPS or network fix replies with coordinates; any other type is a
                // failure and replies with an error.
                if (location.locType == BDLocation.TypeOffLineLocation || location.locType == BDLocation.TypeGpsLocation
                    || location.locType == BDLocation.TypeNetWorkLocation) {
                    Log.i("baidu_location_result", "location success, type = ${location.locType}")
                    val locData = UnifiedONMapLatLng(
                        location.latitude,
                        location.longitude
                    )

                    result.success(locData.toFieldJson())
                } else if (location.locType == BDLocation.TypeOffLineLocationFail) {
                    Log.i("baidu_location_result", "offline location fail")
                    result.error("${location.locType}", "offline location fail", null)
                } else {
                    Log.i("baidu_location_result", "location type = ${location.locType}")
                    result.error("${location.locType}", "location type = ${location.locType}", null)
                }

                // Stopping after the reply keeps a MethodChannel result from being answered twice.
                client.stop()
            }
        })
        // The reply comes later, from the listener; this call does not wait for it.
        client.start()
    }

    /**
     * One-shot detailed lookup that also asks for the address, the location description, the POI
     * list and the device direction.
     */
    private fun getLocation(result: MethodChannel.Result) {
        val client = LocationClient(context)
        client.locOption = LocationClientOption().apply {
            openGps = true
            //通用（gps+wifi/基站）定位需要更改坐标系到GCJ02
            coorType = "gcj02"
            //单次定位
            scanSpan = 0

            setIsNeedLocationDescribe(true)
            setNeedDeviceDirect(true)
            setIsNeedLocationPoiList(true)
            setIsNeedAddress(true)
        }

        client.registerLocationListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                if (location === null) {
                    // Replies with an error and returns without stopping the client.
                    result.error("location == null", "location == null", "location == null")
                    return
                }

                // Unlike the continuous listener, nullable text fields fall back to empty strings
                // here.
                val addr = location.addrStr ?: ""
                val city = location.city ?: ""
                val poi = location.poiList?.firstOrNull()?.name ?: ""
                val latitude = location.latitude
                val longitude = location.longitude
                // km/h to m/s, as in the continuous listener.
                val speed = (location.speed * 0.2778).toFloat()
                val gpsTime = location.time
                val cityCode = location.cityCode ?: ""
                // Reports the SDK's delayTime instead of the device clock.
                val dateTime = location.delayTime
                val bearing = location.direction
                val altitude = location.altitude
                val accuracy = location.radius
                val cityId = location.adCode ?: ""
                val province = location.province ?: ""
                val district = location.district ?: ""
                val township = location.town ?: ""

                // The 16-argument form adds the province, district and township to the fields sent
                // by the continuous listener.
                val locData = UnifiedONMapLocation(
                    addr,
                    city,
                    poi,
                    latitude,
                    longitude,
                    speed,
                    gpsTime,
                    cityCode,
                    dateTime,
                    bearing,
                    altitude,
                    accuracy,
                    cityId,
                    province,
                    district,
                    township)
                Log.i("onReceiveLocation", locData.toFieldJson())
                result.success(locData.toFieldJson())
                // Stopped after a successful reply, so later fixes cannot answer the same result
                // again.
                client.stop()
            }
        })
        client.start()
    }
}
