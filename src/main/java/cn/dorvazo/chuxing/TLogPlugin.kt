/*
 * Forwards log lines from Dart to logcat over a method channel registered in the constructor.
 * "log" maps a numeric level onto an Android Log priority and prints the message under a tag
 * joined from "model" and "tag", then replies "success". "uploadLog" reads its "comment" argument
 * and replies "success" with no further work. Arguments must be a map; missing or mistyped values
 * fail at the casts.
 */
package cn.dorvazo.chuxing

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TLogPlugin(messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "com.mputao.chuxing/tlog"

        /**
         * Numeric levels sent from Dart, 0 to 4; onMethodCall maps them to Log priorities.
         */
        private const val LEVEL_ERROR = 4
        private const val LEVEL_WARN = 3
        private const val LEVEL_INFO = 2
        private const val LEVEL_DEBUG = 1
        private const val LEVEL_VERBOSE = 0
    }

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val params = call.arguments as HashMap<String, Any>
        when (call.method) {
            "log" -> {
                val level = params["level"] as Int
                val pre = params["model"] as String
                val tag = params["tag"] as String
                val msg = params["message"] as String
                // E.g. level 3 gives Log.WARN; unknown values such as 7 or -1 fall back to
                // VERBOSE.
                val priority = when (level) {
                    LEVEL_ERROR -> Log.ERROR
                    LEVEL_WARN -> Log.WARN
                    LEVEL_INFO -> Log.INFO
                    LEVEL_DEBUG -> Log.DEBUG
                    else -> Log.VERBOSE
                }
                // E.g. model "net" and tag "http" print under the tag "net-http".
                Log.println(priority, "$pre-$tag", msg)
                result.success("success")
            }
            "uploadLog" -> {
                val comment = params["comment"] as String
                result.success("success")
            }
        }
    }


}
