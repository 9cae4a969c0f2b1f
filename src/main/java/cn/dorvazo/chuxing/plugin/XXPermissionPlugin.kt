/*
 * Exposes runtime permission checks and requests to Dart through XXPermissions. Fixed methods
 * cover storage management, foreground location, and foreground plus background location.
 * "checkPermission" and "requestPermission" instead take a list of permission names from the
 * "permissions" argument. Checks reply at once with a Boolean. Requests reply later from the
 * XXPermissions callback: true when every permission in the group is granted, false when any is
 * denied.
 */
package cn.dorvazo.chuxing.plugin

import android.Manifest
import android.app.Activity
import android.util.Log

import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class XXPermissionPlugin(val activity: Activity, messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "cn.wuhumeipu.zhixing/xxpermission"
        private const val PLUGIN_TAG = "XXPermissionPlugin"
        private const val REQUEST_LOCATION = "requestLocation"
        private const val REQUEST_STORAGE = "requestStorage"
        private const val REQUEST_PERMISSION = "requestPermission"
        private const val CHECK_PERMISSION = "checkPermission"
        private const val REQUEST_BACK_LOCATION ="requestBackgroundLocation"
        private const val CHECK_BACK_LOCATION = "checkBackgroundLocation"

        private const val MANAGE_EXTERNAL_STORAGE ="MANAGE_EXTERNAL_STORAGE"
        // 权限集合 key
        private const val permissions_key = "permissions"
    }

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val params =
            call.arguments as HashMap<String, Any?>?
        when (call.method) {
            // MANAGE_EXTERNAL_STORAGE is granted on a system settings screen rather than in a
            // dialog, and XXPermissions takes care of sending the user there.
            REQUEST_STORAGE -> this.requestPermission(
                result, Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
            REQUEST_LOCATION -> this.requestPermission(
                result, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION
            )
            // Background location is requested together with the two foreground permissions,
            // because the platform grants background location only alongside foreground access.
            REQUEST_BACK_LOCATION -> this.requestPermission(
                result, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
            // isGranted returns true only if all three listed permissions are held.
            CHECK_BACK_LOCATION -> result.success(
                XXPermissions.isGranted(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            )
            CHECK_PERMISSION->{
                // The arguments must be a map; a null map throws at the !!, and the list should
                // hold Manifest permission names such as android.permission.CAMERA.
                val permissions =
                params!![permissions_key] as ArrayList<String>
                this.checkPermission(result,permissions)
            }
            REQUEST_PERMISSION->{
                val permissions =
                    params!![permissions_key] as ArrayList<String>
                this.requestPermissionArr(result,permissions)
            }
        }
    }

    /**
     * 申请Storage权限
     */

    private fun requestStorage(
        methodCall: MethodCall,
        result: MethodChannel.Result
    ) {
        XXPermissions.with(activity)
            .permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        Log.e(PLUGIN_TAG, "获取成功")
                        result.success(true)
                        return
                    }
                }
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                    result.success(false)
                }
            })
    }
    /**
     * The check covers the whole list and yields true only when every entry is granted, so an
     * empty list or an unknown name decides the result according to XXPermissions' own rules.
     */
    private fun checkPermission(result: MethodChannel.Result,permission:ArrayList<String>){
        result.success(
            XXPermissions.isGranted(activity,permission))
    }
    /**
     * 请求Permission集合
     */
    private fun requestPermissionArr(result: MethodChannel.Result,permission:ArrayList<String>){
        XXPermissions.with(activity)
            .permission(permission)
            .request(object : OnPermissionCallback {
                // On a partial grant XXPermissions calls onGranted with allGranted false and also
                // calls onDenied. The single reply therefore comes from onDenied as false, and a
                // reply of true is sent only on a full grant.
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        Log.e(PLUGIN_TAG, "${permissions.toString()}获取成功")
                        result.success(true)
                        return
                    }
                }
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    // doNotAskAgain is true when the user has blocked further prompts, but the
                    // reply is false either way.
                    super.onDenied(permissions, doNotAskAgain)
                    Log.e(PLUGIN_TAG, "${permissions.toString()}获取失败")
                    result.success(false)
                }
            })
    }
    /**
     * 请求Permission
     */
    private fun requestPermission(result: MethodChannel.Result,vararg permission: String){
        // The vararg arrives as an array and goes to XXPermissions' array overload, so all the
        // listed permissions are requested as one group.
        XXPermissions.with(activity)
            .permission(permission)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        Log.e(PLUGIN_TAG, "${permissions.toString()}获取成功")
                        result.success(true)
                        return
                    }
                }
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                    Log.e(PLUGIN_TAG, "${permissions.toString()}获取失败")
                    result.success(false)
                }
            })
    }
}
