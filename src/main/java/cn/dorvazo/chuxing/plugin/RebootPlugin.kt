/*
 * Restarts the app when Dart invokes "reboot". It builds a new task from the package's launch
 * activity, starts it and then ends the current process with exit code 0. No reply is ever sent
 * over the channel, and any other method name is ignored.
 */
package cn.dorvazo.chuxing.plugin

import android.content.Context
import android.content.Intent

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RebootPlugin(private val context: Context, messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "com.mputao.chuxing/reboot"
        private const val METHOD_REBOOT = "reboot"
    }

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val params =
            call.arguments as HashMap<String, Any?>?
        when (call.method) {
            METHOD_REBOOT -> reboot(params, result)
        }
    }


    private fun reboot(params: HashMap<String, Any?>?, result: MethodChannel.Result) {
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // makeRestartActivityTask clears the existing task so the launch activity becomes the new
        // root. Starting it before exiting lets the system bring the app back up in a fresh
        // process.
        val restartIntent = Intent.makeRestartActivityTask(intent?.component)
        context.startActivity(restartIntent)
        //结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
        Runtime.getRuntime().exit(0)

    }
}
