/*
 * Registers a method channel whose handler passes app channel, device id, device model and user id
 * values from Flutter into Bugly's CrashReport, and can also trigger its built-in test crashes.
 * Each setter reads one string argument, hands it to CrashReport together with the context, and
 * then replies with a null success.
 */
package cn.dorvazo.chuxing.plugin

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Forwards crash-report settings from Flutter to Bugly. Unknown method names answer notImplemented.
 */
class BuglyPlugin(
        private val context: Context,
        messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {

    init {
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val arguments: HashMap<String, String>? = call.arguments<HashMap<String, String>?>()

        when (call.method) {
            setAppChannel -> {
                // The value is cast with as String, so a missing key or a null arguments map makes
                // this line throw before CrashReport is reached.
                val channelName = arguments?.get("app_channel") as String
                CrashReport.setAppChannel(context, channelName)
                result.success(null)
            }
            setDeviceId -> {
                val deviceId = arguments?.get("device_id") as String
                CrashReport.setDeviceId(context, deviceId)
                result.success(null)
            }
            setDeviceModel -> {
                val deviceModel = arguments?.get("device_model") as String
                CrashReport.setDeviceModel(context, deviceModel)
                result.success(null)
            }
            setUserId -> {
                val userId = arguments?.get("user_id") as String
                CrashReport.setUserId(context, userId)
                result.success(null)
            }
            /*** 测试Java 崩溃 */
            testJavaCrash -> {
                // The three test branches send no reply; each asks Bugly to raise a crash of the
                // named kind: a Java exception, an ANR or a native crash.
                CrashReport.testJavaCrash()
            }
            /*** 测试ANR 崩溃 */
            testANRCrash -> {
                CrashReport.testANRCrash()
            }

            /*** 测试NATIVE 崩溃 */
            testNativeCrash -> {
                CrashReport.testNativeCrash()
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Channel and method names must match the Dart side exactly, because onMethodCall compares
         * the incoming method name string against these constants.
         */
        private const val CHANNEL_NAME = "cn.wuhumeipu.zhixing/bugly"

        private const val setAppChannel = "setAppChannel"
        private const val setDeviceId = "setDeviceId"
        private const val setUserId = "setUserId"
        private const val setDeviceModel = "setDeviceModel"
        private const val testJavaCrash = "testJavaCrash"
        private const val testANRCrash = "testANRCrash"
        private const val testNativeCrash = "testNativeCrash"
    }
}
