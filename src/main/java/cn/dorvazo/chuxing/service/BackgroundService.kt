/*
 * Runs a foreground location-tracking service that "start" and "stop" intent actions control. A
 * start loops an audio clip under a partial wake lock, clears stored trace data, adds a 1x1
 * overlay view when overlay permission is granted, and starts a repeating timer. Each tick
 * requests a single fix within three seconds, while holding one count on a shared Wi-Fi lock. A
 * fix that passes the filters is written to SQLite, tagged with the current route and order ids.
 * Speed from each fix can change the timer period, which restarts the timer, and each failure
 * switches between network and GPS accuracy. onDestroy clears the started flag first, so a tick
 * still running cannot schedule a new timer.
 */
package cn.dorvazo.chuxing.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PixelFormat
import android.location.Location
import android.media.MediaPlayer
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager

import cn.dorvazo.chuxing.MainActivity
import cn.dorvazo.chuxing.R
import cn.dorvazo.chuxing.model.TraceDataContract
import cn.dorvazo.chuxing.model.TraceLocation
import cn.dorvazo.chuxing.utils.DatabaseHelper
import cn.dorvazo.chuxing.utils.PermissionUtils

import com.baseflow.geolocator.errors.ErrorCallback
import com.baseflow.geolocator.errors.ErrorCodes
import com.baseflow.geolocator.location.GeolocationManager
import com.baseflow.geolocator.location.LocationClient
import com.baseflow.geolocator.location.LocationOptions
import com.baseflow.geolocator.location.PositionChangedCallback

import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class BackgroundService : Service() {
    /**
     * Guards against a second worker thread and timer when "start" arrives again; onDestroy resets
     * it.
     */
    private var isServiceStarted: Boolean = false
    private var mediaPlayer: MediaPlayer? = null
    private var timer: Timer? = null
    private var dbHelper: DatabaseHelper? = null

    // 浮动窗口
    private var floatRootView: View? = null  //悬浮球所在的根布局
    private var isAddFloatView: Boolean = false  //判断悬浮球是否已经添加到了windowManger中

    private var routeId: String = ""
    private var orderId: Int = -1

    private var geolocationManager: GeolocationManager? = null
    private var requestLocPeriod = 5000L // 请求周期

    /**
     * Last point actually written to the database, and the reference for the 10 m distance filter;
     * a fix that is filtered out does not replace it.
     */
    private var lastLocation: Location?=null // 上次定位点

    private var wifiLock: WifiManager.WifiLock? = null

    private var accuracy = ACCURACY_GPS // 4:gps；0:网络

    companion object{
        /**
         * These values are passed as the "accuracy" argument to LocationOptions.parseArguments,
         * and failed requests toggle between them.
         */
        const val ACCURACY_NETWORK = 0x00 ; // 网络
        const val ACCURACY_GPS = 0x04 ; // gps测距
    }

    /**
     * Thresholds are compared with Location.speed, which is in metres per second, so 27.7 is
     * roughly 100 km/h.
     */
    private val highSpeed: Double = 27.7 // >27.7
    private val mediumSpeed:Double = 16.6 // 16.6~27.7
    private val lowSpeed: Double = 8.3 // 8.3~16.6
    private val slowSpeed: Double = 2.7 // 2.7~8.3

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, before the action is read, so a "stop" intent also briefly
        // enters the foreground.
        startForeground(2022, createNotification())
        Log.e("backgroundservice", "onStartCommand")
        intent?.let {
            val action = intent.action
            // The ids are overwritten before the action is checked, so a repeated "start" that
            // startService ignores still retags every later trace point.
            orderId = intent.getIntExtra("order_id", -1)
            routeId = intent.getStringExtra("route_id") ?: ""
            Log.e("backgroundservice", "onStartCommand：action:$action,orderId:$orderId,routeId:$routeId")
            if (action == "start") {
                startService()
            }else if (action == "stop") {
                stopService()
            }
        }

        return START_REDELIVER_INTENT // 当程序被杀或是程序信号量不足时，重新启动服务，确保intent传递的消息不丢失
    }

    override fun onCreate() {
        super.onCreate()
        Log.e("backgroundservice", " onCreate")
        geolocationManager = GeolocationManager()
        dbHelper = DatabaseHelper(applicationContext)
    }

    private fun removeFloatView() {
        // Both checks are needed, so that removeView is never called for a view that was not
        // added.
        if (floatRootView != null && isAddFloatView) {
            val wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.removeView(floatRootView)
            isAddFloatView = false
        }
    }

    private fun showFloatView() {
        // Without overlay permission nothing is added, and isAddFloatView stays false, so each
        // later start tries again.
        if (PermissionUtils.checkAlertWindowPermission(applicationContext)) {
            val wm: WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // 手机的宽高
            val dm = DisplayMetrics()
            wm.defaultDisplay.getMetrics(dm)
            val params = WindowManager.LayoutParams()
            params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_PHONE
            params.format = PixelFormat.RGBA_8888
            // 想要实现背后的view可操作，必须添加该标志
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            // 宽高
            params.width = 1
            params.height = 1
            params.gravity = Gravity.START or Gravity.TOP
            // 设置初始状态时，控件的起始坐标
            // 控件距离手机左边的位置是容器宽度的一半
            params.x = dm.widthPixels / 2 - params.width / 2
            // 控件离手机顶部的位置是容器高度的一半
            params.y = dm.heightPixels / 2 - params.height / 2
            floatRootView = LayoutInflater.from(this).inflate(R.layout.float_view, null)
            wm.addView(floatRootView, params)
            isAddFloatView = true
        }
    }

    private fun stopService() {
        try {
            // Clearing the ids here means any point written before onDestroy runs gets an empty
            // route id and order -1.
            routeId = ""
            orderId = -1
            // 停止前台服务--参数：表示是否移除之前的通知
            this@BackgroundService.stopForeground(true)
            // 停止服务
            this@BackgroundService.stopSelf()
            removeFloatView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

     private fun startService() {
         try {
             // The player is created only once per service instance, even when a start request is
             // ignored.
             if (mediaPlayer == null) {
                 mediaPlayer = MediaPlayer.create(applicationContext, R.raw.no_notice)
                 mediaPlayer?.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
                 mediaPlayer?.setLooping(true)
             }
             if (isServiceStarted) {
                 return
             }
             isServiceStarted = true
             // Audio playback, the database cleanup and timer creation run off the main thread;
             // the overlay below is added on the calling thread.
             Thread {
                 if (mediaPlayer != null && !mediaPlayer!!.isPlaying) {
                     mediaPlayer!!.start()
                 }
                 // 清理轨迹
                 TraceDataContract.cleanData(dbHelper?.writableDatabase)
                 startRequestLocTimer()
             }.start()
             if (!isAddFloatView) {
                 showFloatView()
             }
         } catch (e: Exception) {
             e.printStackTrace()
         }
    }

     private fun startRequestLocTimer() {
         Log.e("requestLocation","开始timer")
         if (!isServiceStarted) return // destroyed: no new timer
         // Only one schedule may exist; this also stops the old timer when a tick calls back in
         // through adjustPeriodBySpeed.
         if(timer != null){timer?.cancel()}
         timer = Timer()
         // A Timer period cannot be changed after scheduling, so a new period needs a new timer;
         // delay 0 means the first request fires immediately.
         timer!!.schedule(object : TimerTask() {
             override fun run() {
                 // Each tick starts its own coroutine and location client, so a slow request can
                 // overlap the next tick.
                 CoroutineScope(Dispatchers.IO).launch {
                     val locationOpt = LocationOptions.parseArguments(mutableMapOf("accuracy" to accuracy))
                     val locationClient = geolocationManager?.createLocationClient(this@BackgroundService,true,locationOpt)
                     try {
                         // If no fix or error arrives within 3000 ms, the timeout exception is
                         // handled by the catch below like any other failure.
                         withTimeout(3000L){
                             val location = requestLocation(locationClient!!)
                             // The first fix after start is stored without filtering.
                             if(lastLocation==null && location != null){
                                 lastLocation = location
                                 addTrace2Database(lastLocation!!)
                             }else {
                                 val distance = lastLocation?.distanceTo(location)
                                 Log.e("requestLocation", "distance:$distance")
                                 // A later fix is stored only if it is at least 10 m from the last
                                 // stored point, has non-zero speed and has accuracy within 50 m;
                                 // for example, a fix 8 m away is dropped, and the next distance
                                 // is still measured from the older point.
                                 if (distance!! >= 10 && location.speed > 0 && location.accuracy <= 50 && location.altitude != Double.MIN_VALUE) {
                                     lastLocation = location
                                     addTrace2Database(lastLocation!!)
                                 }
                             }
                             // Runs for every fix, stored or not, so speed can change the period
                             // even while points are being filtered out.
                             adjustPeriodBySpeed(location.speed)
                         }
                     } catch (e: Exception) {
                         e.printStackTrace()
                         // 定位失败时在网络与gps之间切换
                         if(accuracy == ACCURACY_NETWORK) accuracy = ACCURACY_GPS
                         else if(accuracy == ACCURACY_GPS) accuracy = ACCURACY_NETWORK
                     } finally {
                         Log.e("requestLocation: ","release resource")
                         // Each attempt is one-shot: requestLocation acquires a count on the Wi-Fi
                         // lock and starts updates, and both are undone here whether the fix
                         // succeeded, failed or timed out.
                         releaseWifiLock()
                         locationClient?.let { geolocationManager?.stopPositionUpdates(it) }
                     }
                 }
             }
         },0L,requestLocPeriod)
     }

    internal fun adjustPeriodBySpeed(speed:Float) {
        // Maps speed to a period: at most 2.7 gives 5 s, up to 8.3 gives 10 s, up to 16.6 gives 15
        // s, up to 27.7 gives 20 s, and above that 30 s. For example, 12.0 m/s gives 15000 ms.
        var newPeriod = requestLocPeriod
        if(speed <= slowSpeed) newPeriod = 5 * 1000L
        else if(speed>slowSpeed && speed<=lowSpeed) newPeriod = 10 * 1000L
        else if(speed>lowSpeed && speed<=mediumSpeed) newPeriod = 15 * 1000L
        else if(speed>mediumSpeed && speed<=highSpeed) newPeriod = 20 * 1000L
        else if(speed>highSpeed) newPeriod = 30 * 1000L
        Log.e("requestLocation","匹配到:$newPeriod")

        // The timer restarts only when the band changes, so a steady speed keeps the same
        // schedule.
        if(newPeriod != requestLocPeriod){
            Log.e("requestLocation", "当前：$newPeriod")
            requestLocPeriod = newPeriod
            startRequestLocTimer()
        }
    }

    internal fun addTrace2Database(location: Location) {
        // Each point carries the route and order ids current at write time, not those from when
        // the fix was requested.
        val database: SQLiteDatabase? = dbHelper?.writableDatabase
        val traceLoc = TraceLocation.parseWith(location)
        traceLoc.routeId = routeId
        traceLoc.orderId = orderId
        TraceDataContract.addTraceLocation(database, traceLoc)
    }

    suspend fun requestLocation(locationClient: LocationClient): Location = suspendCancellableCoroutine {

        continuation ->
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager;
        // Locks the same monitor as the @Synchronized releaseWifiLock, so lazy creation plus
        // acquire cannot interleave with a release that clears the reference.
        synchronized(this@BackgroundService) {
            if (wifiLock == null) wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LocationService::wifi_lock")
            // Acquired once per request; the finally block in the timer task releases that count
            // after success, error or timeout.
            wifiLock!!.acquire()
        }

        // Position updates can keep arriving, and an error can follow a fix, so this flag lets the
        // continuation be resumed only once.
        var resumed = false
        // Updates keep running after the first result until the caller calls stopPositionUpdates
        // in its finally block.
        geolocationManager?.startPositionUpdates(locationClient, null, object : PositionChangedCallback {
            override fun onPositionChanged(location: Location) {
                Log.e("requestLocation", "resume:${location.latitude},${location.longitude}");
                if(!resumed){
                    resumed = true
                    continuation.resume(location)
                }
            }
        }, object : ErrorCallback {
            override fun onError(errorCode: ErrorCodes) {
                Log.e("requestLocation", "resumeWithException:${errorCode.toDescription()}");
                if(!resumed){
                    resumed = true
                    continuation.resumeWithException(Exception(errorCode.toDescription()))
                }
            }
        })
    }


    @Synchronized
    internal fun releaseWifiLock(){
        // Releases exactly one count per call, so onDestroy frees at most one count left by an
        // unfinished request.
        if (wifiLock != null) {
            wifiLock?.let {
                // The lock is reference counted, one count per request; the reference is cleared
                // only once the last count is released.
                if (it.isHeld) {
                    it.release()
                    if (!it.isHeld) wifiLock = null
                }
            }
        }
    }

    private fun createNotification(): Notification {
        val channelId = "LOCATION SERVICE CHANNEL"
        val notificationBuilder: Notification.Builder
        // Channels exist only on API 26 and later; re-creating an existing channel id does not
        // change the importance it already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Location Service notifications channel"
            val description = "Location Service channel"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.description = description
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // 创建跳转intent
        val pendingIntent = PendingIntent.getActivity(this,0, Intent(this,MainActivity::class.java),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        // Before API 26 the builder takes no channel, and the priority set below controls how the
        // notification is shown.
        notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
        } else {
            Notification.Builder(this)
        }

        return notificationBuilder
                .setContentTitle("美蒲智行")
                .setContentText("定位服务正在运行")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.zx_ic_launcher)
                .setTicker("Ticker text")
                .setPriority(Notification.PRIORITY_HIGH).build()
    }

    override fun onLowMemory() {
        Log.e("onLowMemory", " backgroundservice")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        Log.e("onTrimMemory", " backgroundservice：level$level")
        super.onTrimMemory(level)
    }

    override fun onDestroy() {
        Log.e("onDestroy", " backgroundservice")
        // Set first, so a timer tick still in flight that reaches startRequestLocTimer returns
        // without creating a new timer.
        isServiceStarted = false
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        if (timer != null) {
            // Cancelling stops future ticks, but coroutines already launched can still finish,
            // write to the database and release their lock count.
            timer!!.cancel()
        }
        timer = null
        dbHelper?.close()
        releaseWifiLock();
        super.onDestroy()
    }
}
