/*
 * Builds navigation platform views: each create call reads realNav from the creation arguments and
 * passes it, with the view id, the messenger and the factory's activity, to a new ONMapNavView.
 */
package com.github.alrador.on_map.nav

import android.content.Context
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ONMapNavViewFactory(val binaryMessenger: BinaryMessenger, var activity: FlutterFragmentActivity)
    : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * realNav is read from the creation arguments and is false when absent.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments must be a map or null; a null map gives false too, while a non-Boolean realNav
        // throws.
        val realNav = (args as Map<*, *>?)?.get("realNav") as Boolean? ?: false
        return ONMapNavView(viewId, context, binaryMessenger, activity, ONMapNavConfig(realNav))
    }
}
