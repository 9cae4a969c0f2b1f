package cn.dorvazo.chuxing

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Registers its own method channel when it is constructed. Sends the app's task to the back
 * instead of finishing the activity.
 */
class BackPressedPlugin(private val activity: Activity, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "com.mputao.chuxing/backpressed"
    }

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "moveTaskToBack" -> result.success(activity.moveTaskToBack(true))
        }
    }
}
