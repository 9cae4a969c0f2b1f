/*
 * Checks whether the app may draw overlay windows over other apps. One check calls
 * Settings.canDrawOverlays through reflection and defaults to true. The other picks a method by
 * API level: always true below 19, a reflective AppOpsManager.checkOp call on 19–22,
 * Settings.canDrawOverlays on 23–25, and checkOpNoThrow on 26 and above. The two methods differ on
 * failure: the reflective one reports true, while the API-level one reports false.
 */
package cn.dorvazo.chuxing.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log

object PermissionUtils {
    /**
     * 获取是否允许【在其他应用上层显示】的权限， android固件提供的方法
     * @param context
     * @return
     */
    fun checkAlertWindowPermission(context: Context): Boolean {
        // Stays true below API 23 or when reflection throws, so a failure reads as granted.
        var result = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val clazz = Settings::class.java
                val canDrawOverlays = clazz.getDeclaredMethod("canDrawOverlays", Context::class.java)
                // canDrawOverlays is static, so the receiver passed to invoke is null.
                result = canDrawOverlays.invoke(null, context) as Boolean
            } catch (e: Exception) {
                Log.e("ServiceUtils", Log.getStackTraceString(e))
            }
        }
        return result
    }

    /**
     * 判断当前的App是否具有【displayPopup】的权限（[悬浮窗]的权限）
     * @param context
     * @return boolean 是否有权限
     */
    fun checkFloatPermission(context: Context): Boolean {
        //安卓4.4以下（不含4.4）的系统不存在悬浮窗权限，直接返回true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true
        }
        //4.4到6.0的系统需要通过反射获取
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                // The same variable is reused, first for Context and later for AppOpsManager.
                var clazz: Class<*> = Class.forName("android.content.Context")
                val appOpsServiceField = clazz.getDeclaredField("APP_OPS_SERVICE")
                appOpsServiceField.isAccessible = true
                //获取AppOpsManager
                val appOpsService = appOpsServiceField[clazz] as? String ?: return false
                val appOpsManager = clazz.getMethod("getSystemService", String::class.java)
                    .invoke(context, appOpsService)
                clazz = Class.forName("android.app.AppOpsManager")
                val modeAllowedField = clazz.getDeclaredField("MODE_ALLOWED")
                modeAllowedField.isAccessible = true
                val method = clazz.getMethod(
                    "checkOp",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                val result = method.invoke(appOpsManager, 24, Binder.getCallingUid(), context.packageName) as Int
                // MODE_ALLOWED is also read reflectively, and only an exact match counts as
                // granted.
                return result == modeAllowedField.getInt(clazz)
            } catch (e: Exception) {
                e.printStackTrace()
                // Any reflective failure on API 19–22 reports the permission as missing.
                return false
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0以上用appOpsManager.checkOpNoThrow去判断权限
            // A missing AppOpsManager service gives false.
            val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager? ?: return false
            val result = manager.checkOpNoThrow(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), context.packageName
            )
            // Both MODE_ALLOWED and MODE_IGNORED return true; every other mode returns false.
            return result == AppOpsManager.MODE_ALLOWED || result == AppOpsManager.MODE_IGNORED
        }
        // Reached only on API 23–25.
        return Settings.canDrawOverlays(context)
    }

}
