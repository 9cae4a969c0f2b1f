/*
 * Routes log messages from Dart into XLog, which prints each one to logcat and appends it to a
 * daily file in the app's private "logs" directory. The constructor registers the channel and
 * configures XLog straight away, so logging works before Dart calls anything. "initLog" rebuilds
 * the same configuration and "getLogDir" returns the directory path. logD, logI and logE write the
 * "msg" argument at the matching level and reply with an empty string.
 */
package cn.dorvazo.chuxing.plugin

import android.app.Activity
import android.content.Context
import android.util.Log

import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.flattener.PatternFlattener
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.Printer
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy
import com.elvishew.xlog.printer.file.naming.FileNameGenerator

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class XLogPlugin(val activity: Activity, messenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL_NAME = "cn.wuhumeipu.zhixing/xlog"
        private  const val LOG_D = "logD"
        private  const val LOG_I = "logI"
        private  const val LOG_E = "logE"
        private  const val INIT_LOG = "initLog"
        private  const val GET_LOG_DIR = "getLogDir"
    }
    init{
        MethodChannel(messenger, CHANNEL_NAME).setMethodCallHandler(this)
        initLog()

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            LOG_D ->{
                // A missing "msg" makes the cast to String throw, so the call fails instead of
                // logging.
                logD(call.argument<String>("msg") as String)
                result.success("")
            }
            LOG_I ->{
                logI(call.argument<String>("msg") as String)
                result.success("")
            }
            LOG_E ->{
                logE(call.argument<String>("msg") as String)
                result.success("")
            }
            INIT_LOG->{
                initLog()
                result.success("")
            }
            GET_LOG_DIR->{
                result.success(getLogDir())
            }
        }

    }


    /**
     * 日志输出
     */
    private fun initLog()
    {
        val config = LogConfiguration.Builder().build()
        val androidPrinter: Printer = AndroidPrinter(true)
        // NeverBackupStrategy never rolls a file over by size, so each day's file keeps growing
        // for as long as that day lasts.
        val filePrinter: Printer = FilePrinter.Builder(getLogDir())
            .backupStrategy(NeverBackupStrategy())
            .fileNameGenerator(object: FileNameGenerator {
                // The pattern yyyyMMdd gives eight digits, so every record written on the same
                // local day goes to a file named with those digits plus ".log".
                override fun generateFileName(logLevel:Int, timestamp:Long):String {
                    var sdf =SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                    var dt = sdf.format(Date(timestamp))
                    return "${dt}.log"
                }

                // Returning true makes FilePrinter regenerate the name as it writes, so logging
                // that runs past midnight moves on to a new file.
                override fun isFileNameChangeable():Boolean{
                    return true
                }
            })
            .flattener(PatternFlattener("{d yy/MM/dd HH:mm:ss} {l}|{t}: {m}"))
            .build()  //可以配置不同Level的打印
        XLog.init(
            config,
            androidPrinter, //调试用
            filePrinter
        )
    }

    fun logI(msg:String){
        XLog.i(msg);
    }

    fun logD(msg:String){
        XLog.d(msg);
    }

    fun logE(msg:String){
        XLog.e(msg)
    }

    fun getLogDir():String {
        // getDir creates the directory if it is missing and returns the same path on every call,
        // so initLog and getLogDir always agree.
        val fileDir = activity.getDir("logs",Context.MODE_PRIVATE)
        Log.e("XLogChannel","dir:${fileDir.absolutePath}")
        return fileDir.absolutePath
    }
}
