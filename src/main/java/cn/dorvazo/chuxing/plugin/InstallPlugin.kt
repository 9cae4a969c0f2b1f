/*
 * Bridges a Flutter method channel to APK installation, sending one Boolean back to Dart for each
 * call. On Android 8.0 (API 26) and later, both installApk and checkInstallPermission first ask
 * whether the app may request package installs. If it may not, they open the unknown-sources
 * settings screen for this package and report false, so the Dart side must call again after the
 * user returns. Once installs are allowed, install hands the file to the system installer through
 * an ACTION_VIEW intent, using a content URI on 7.0 and later and a file URI before that.
 */
package cn.dorvazo.chuxing.plugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

class InstallPlugin(val activity: Activity,messenger: BinaryMessenger) : MethodChannel.MethodCallHandler  {
    companion object {
        private const val CHANNEL_NAME = "cn.wuhumeipu.zhixing/install"
        /**
         * Request code shared by both settings-screen launches, so a result from either one can be
         * matched against this single value.
         */
        const val CODE_REQUEST_INSTALL = 10086
    }
    /**
     * Registering in the constructor makes the handler live as soon as the plugin exists; a second
     * instance on the same messenger replaces this handler for the channel.
     */
    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val params =
            call.arguments as HashMap<String, Any?>?
        if (call.method == "installApk") {
            if(params != null) {

                // The "path" entry must be present and be a String, otherwise the cast throws.
                val apkPath = params["path"] as String
                result.success(installApk(apkPath))
            }

        }else if(call.method == "checkInstallPermission"){
            result.success(checkInstallPermission())
        }else{
            result.notImplemented()
        }
    }

    fun checkInstallPermission():Boolean{
        var havePermission = true
        // Below API 26 the check is skipped and true is returned, because
        // canRequestPackageInstalls only exists from that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&!activity.packageManager.canRequestPackageInstalls()){
            havePermission = false
            var packageUri = Uri.parse("package:${activity.packageName}")
            //注意这个是8.0新API
            var intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageUri)
            // The settings screen opens asynchronously, so false is returned at once and does not
            // wait for the user's choice.
            activity.startActivityForResult(intent, CODE_REQUEST_INSTALL)
        }
        return havePermission
    }

    fun installApk(apkPath:String): Boolean{
        Log.e("TAG", "installApk:${apkPath}", )
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //先获取是否有安装未知来源应用的权限
            var haveInstallPermission = activity.packageManager.canRequestPackageInstalls()

            if(!haveInstallPermission){//没有权限
                //申请权限
                var packageUri = Uri.parse("package:${activity.packageName}")
                //注意这个是8.0新API
                var intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageUri)
                activity.startActivityForResult(intent, CODE_REQUEST_INSTALL)
                return false
            }else{//有权限，开始安装应用程序
                return install(activity, apkPath)
            }
        }else{//没有做权限处理
            return install(activity, apkPath)
        }
    }

    fun install(activity: Activity, path: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer app read the content URI built below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val type = "application/vnd.android.package-archive"
            //版本在7.0以上是不能直接通过uri访问的
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                var file = File(path)
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3 共享的文件
                val apkUri =
                    FileProvider.getUriForFile(activity, activity.applicationContext.packageName + ".fileprovider",file)
                intent.setDataAndType(apkUri, type);
            } else {
                val file = File(path)
                intent.setDataAndType(Uri.fromFile(file), type)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

}
