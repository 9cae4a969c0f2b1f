/*
 * Builds the native map views that Flutter embeds. For each platform view request, create returns
 * a new ONMapView with that view's id, passing along the shared messenger, activity and plugin
 * binding and ignoring the creation arguments.
 */
package com.github.alrador.on_map.map

import android.content.Context
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ONMapViewFactory(val binaryMessenger: BinaryMessenger, var activity: FlutterFragmentActivity,
                       private val pluginBinding: FlutterPlugin.FlutterPluginBinding)
    : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return ONMapView(viewId, context, binaryMessenger, activity, pluginBinding)
    }
}
