/*
 * Hosts the Flutter UI and bridges it to Android: it registers plugins, keeps the event sink that
 * Dart opens on an event channel, and answers method-channel calls for picture-in-picture and
 * location permission. Lifecycle callbacks for configuration changes, picture-in-picture entry and
 * exit, and the user leaving are wrapped in UnifiedResponse, turned into JSON by Gson and pushed
 * through that sink, but only once Dart is listening. The permission flow stores the pending
 * Result in locationResult and checks location providers and SDK level. It then either answers at
 * once or asks the system, and in that case onRequestPermissionsResult answers later.
 */
package cn.dorvazo.chuxing

import android.Manifest
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import androidx.core.app.ActivityCompat
import com.google.gson.Gson
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterFragmentActivity(), MethodChannel.MethodCallHandler {
    /**
     * Set by onListen and null until Dart subscribes, so events sent earlier are dropped; onCancel
     * leaves the last sink in place.
     */
    var events: EventChannel.EventSink? = null
    private lateinit var sp: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backs the isFirstRequest flag that checkAndRequestPermission reads and clears.
        sp = getSharedPreferences("location_permission_config", Context.MODE_PRIVATE)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine) //插件注册的方式
        flutterEngine.plugins.add(MPPlugin())
        // Dart subscribes here to receive the JSON lifecycle events built by the overrides below.
        EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.alrador.onmap/activity"
        )
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    this@MainActivity.events = events
                }

                override fun onCancel(arguments: Any?) {
                }
            })
        // Routes picture-in-picture and location-permission calls to onMethodCall on this
        // activity.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "cn.meipu/activity"
        )
            .setMethodCallHandler(this)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Gson serializes the whole Configuration as the data field, beside the event name.
        val response = UnifiedResponse("onConfigurationChanged", newConfig)
        events?.success(Gson().toJson(response))

    }


    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Only the event name differs between entering and leaving; both carry the new
        // configuration.
        if (isInPictureInPictureMode) {
            val response = UnifiedResponse("onEnterPictureInPictureModeChanged", newConfig)
            events?.success(Gson().toJson(response))
        } else {
            val response = UnifiedResponse("onExitPictureInPictureModeChanged", newConfig)
            events?.success(Gson().toJson(response))
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dart must send a map or nothing; any other argument type fails this cast.
        val map = call.arguments as HashMap<String, Any?>?
        when (call.method) {
            "enterPictureInPictureMode" -> {
                if (map != null) {
                    // Both values must arrive as Ints, e.g. 16 and 9 give a 16:9 window; the reply
                    // is the boolean from enterPictureInPictureMode, and the platform rejects
                    // ratios outside its allowed range.
                    val numerator = map["numerator"] as Int
                    val denominator = map["denominator"] as Int
                    result.success(enterPictureInPictureMode(
                        PictureInPictureParams.Builder().setAspectRatio(Rational(numerator, denominator)).build()
                    ))
                }
            }
            "requestBackgroundLocationPermission" -> {
                requestLocationPermission(call, result)
            }
            else -> result.notImplemented()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Fires when the user navigates away, e.g. with Home; the payload is an empty string.
        val response = UnifiedResponse("onUserLeaveHint", "")
        events?.success(Gson().toJson(response))
    }

    /**
     * Holds the one pending reply; each new request overwrites it, and it is answered here or in
     * onRequestPermissionsResult.
     */
    var locationResult: MethodChannel.Result? = null
    /**
     * Must match the check in onRequestPermissionsResult to route the system's answer back.
     */
    private val locationRequestCode = 101//权限请求码
    private val isFirstRequest = "isFirstRequest"

    //后台定位的权限申请
    private fun requestLocationPermission(call: MethodCall, result: MethodChannel.Result) {
        // Stored first so both checkAndRequestPermission and the later system callback can reply.
        this.locationResult = result
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        //获取Gps定位开启状态
        val gpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        //获取网络定位开启状态
        val netWorkProvider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        //判定是否开启定位功能
        if (!gpsProvider && !netWorkProvider) {
            locationResult?.success(false)
            return
        }
        //<23 安卓系统才默认有权限，安卓6.0一下没有动态申请的概念。
        if (Build.VERSION.SDK_INT < 23) {
            locationResult?.success(true)
            return
        }
        // Fine and coarse are always requested together; from API 29 background is added and
        // becomes the permission checked, so a device with fine granted but background missing
        // still goes on to request.
        val permissionList = ArrayList<String>()
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        if (Build.VERSION.SDK_INT >= 29) {
            permissionList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            checkAndRequestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, permissionList)
        }else {
            checkAndRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionList)
        }
    }


    /**
     * 权限检查与申请
     */
    private fun checkAndRequestPermission(checkStr: String, requestList: List<String>) {
        val lacksPermission = checkSelfPermission(checkStr) != PackageManager.PERMISSION_GRANTED

        // Branch order matters: granted first; rationale is true only after an earlier denial;
        // then the first-request flag. Trace: first call requests and clears the flag; after a
        // denial the rationale branch requests again; once rationale turns false with the flag
        // cleared, the else branch replies false without prompting.
        when {
            !lacksPermission -> //权限已获取
                locationResult?.success(true)
            // The flag is cleared here too, so a later false rationale falls to the else branch.
            ActivityCompat.shouldShowRequestPermissionRationale(this, checkStr) -> {
                //用户曾拒绝授予权限
                sp.edit().putBoolean(isFirstRequest, false).apply()
                //再次请求权限
                ActivityCompat.requestPermissions(
                    this, requestList.toTypedArray(), locationRequestCode
                )
            }
            //用户第一次申请 --》申请权限
            sp.getBoolean(isFirstRequest, true) -> {
                sp.edit().putBoolean(isFirstRequest, false).apply()
                //请求权限
                ActivityCompat.requestPermissions(
                    this, requestList.toTypedArray(), locationRequestCode
                )
            }
            else -> //已申请过且被拒绝，不再弹出请求
                locationResult?.success(false)
        }
    }


    /**
     * 提示用户前往应用设置页的dialog
     */
    private fun showAlertDialog(msg: String) {
        // Builds a dialog whose positive button opens this app's settings page.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("温馨提示")
        builder.setMessage(msg)
        builder.setPositiveButton("去设置") { _, _ ->
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            // The "package:" URI selects this app's details page in system settings.
            intent.data = Uri.parse("package:" + this.packageName)
            startActivity(intent)
        }
        builder.show()
    }

    //通过 checkSelfPermission 判断权限是否获取成功
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            // The reply comes from rechecking the permission rather than from grantResults; from
            // API 29 only background location decides, so granting fine without background reports
            // false.
            if (requestCode == locationRequestCode) {
                if (Build.VERSION.SDK_INT >= 29) {//Android10就特殊处理了。
                    val flag =
                        checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                    Log.e("ontPermissionsResult: ", "ACCESS_BACKGROUND_LOCATION------$flag")
                    locationResult?.success(flag)
                } else {
                    val flag = Build.VERSION.SDK_INT < 23 ||
                            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    Log.e("ontPermissionsResult: ", "ACCESS_FINE_LOCATION------$flag")
                    locationResult?.success(flag)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
