/*
 * Acts as the plugin entry point: it keeps the engine binding and a main-looper handler when
 * attached to the engine, then builds every channel plugin on that engine's messenger when an
 * activity attaches. onAttachedToEngine must run before onAttachedToActivity, or binding is null
 * and nothing is built. The other lifecycle callbacks do nothing.
 */
package cn.dorvazo.chuxing

import android.os.Handler
import android.os.Looper
import cn.dorvazo.chuxing.plugin.AliDnsPlugin
import cn.dorvazo.chuxing.plugin.AliOSSPlugin
import cn.dorvazo.chuxing.plugin.BuglyPlugin
import cn.dorvazo.chuxing.plugin.InstallPlugin
import cn.dorvazo.chuxing.plugin.RebootPlugin
import cn.dorvazo.chuxing.plugin.XLogPlugin
import cn.dorvazo.chuxing.plugin.XXPermissionPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class MPPlugin : FlutterPlugin, ActivityAware {

    /**
     * Set in onAttachedToEngine and never cleared.
     */
    var binding: FlutterPluginBinding? = null
    var handler: MyHandler? = null

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        this.binding = binding
        handler = MyHandler()
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    }

    /**
     * Each attach builds a new set of plugin instances on the same messenger.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding?.binaryMessenger?.also {
            WhiteListPlugin(binding.activity, it)
            BackPressedPlugin(binding.activity, it)
            RebootPlugin(binding.activity, it)
            TLogPlugin(it)
            // The only plugin given the handler, and the only one given the application context
            // instead of the activity.
            AliOSSPlugin(it, binding.activity.applicationContext, handler)
            AliDnsPlugin(binding.activity, it)
            BuglyPlugin(binding.activity, it)
            InstallPlugin(binding.activity, it)
            XLogPlugin(binding.activity, it)
            XXPermissionPlugin(binding.activity, it)
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivity() {
    }

    /**
     * Bound to the main looper, so posted replies run on the UI thread.
     */
    class MyHandler : Handler(Looper.getMainLooper())

}
