/*
 * Restarts the app when Dart calls "reboot" on the method channel that the constructor registers,
 * so creating an instance is all the wiring it needs. reboot looks up the package's launch intent,
 * builds a task-clearing restart intent from its component, starts it and then ends the current
 * process.
 */
package cn.dorvazo.chuxing

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RebootPlugin(private val context: Context, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "com.mputao.chuxing/reboot"
        private const val METHOD_REBOOT = "reboot"
    }

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments as HashMap<String, Any>?
        when (call.method) {
            METHOD_REBOOT -> {
                reboot(params, result)
            }
        }
    }

    private fun reboot(params: HashMap<String, Any>?, result: MethodChannel.Result) {
        //重新启动App
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // makeRestartActivityTask sets new-task and clear-task flags, so the old activity stack is
        // discarded.
        val restartIntent = Intent.makeRestartActivityTask(intent?.component)
        context.startActivity(restartIntent)
        // Exits right after starting the activity, so it comes up in a fresh process; the Result
        // is never answered.
        Runtime.getRuntime().exit(0)
    }


}
