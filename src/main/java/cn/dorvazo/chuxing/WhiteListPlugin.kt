/*
 * Answers two calls on its channel, each replying with the app's current battery-optimization
 * exemption as PowerManager reports it. The request call opens the system's exemption screen only
 * while the app is not exempt, and replies right after starting it, so the reply holds the state
 * at that moment rather than the user's answer.
 */
package cn.dorvazo.chuxing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Registers its own method channel when it is constructed. Answers whether the app is exempt from
 * battery optimizations and asks the system for the exemption.
 */
class WhiteListPlugin(private val activity: Activity, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "com.mputao.chuxing/whitelist"
    }

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Methods not listed get no reply at all.
        when (call.method) {
            "isIgnoringBatteryOptimizations" -> result.success(isIgnoringBatteryOptimizations())
            "requestIgnoreBatteryOptimizations" -> {
                if (!isIgnoringBatteryOptimizations()) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    // The package URI names this app's package as the one to exempt.
                    intent.data = Uri.parse("package:" + activity.packageName)
                    activity.startActivity(intent)
                }
                result.success(isIgnoringBatteryOptimizations())
            }
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(activity.packageName)
    }
}
