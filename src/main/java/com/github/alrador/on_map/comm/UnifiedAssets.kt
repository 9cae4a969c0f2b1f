/*
 * Turns a Flutter asset into a Baidu map bitmap. The Flutter binding maps the asset's subpath to
 * its path in the app bundle. AssetManager opens that path, and the decoded image is wrapped as a
 * BitmapDescriptor.
 */
package com.github.alrador.on_map.comm

import android.content.res.AssetManager
import android.graphics.BitmapFactory

import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding

object UnifiedAssets {
    fun getBitmapDescriptor(
        assetManager: AssetManager, flutterPluginBinding: FlutterPluginBinding, assetPath: String
    ): BitmapDescriptor {
        // openFd throws if the asset is missing or stored compressed in the package.
        val assetFileDescriptor =
            assetManager.openFd(flutterPluginBinding.flutterAssets.getAssetFilePathBySubpath(assetPath))

        // Closing the stream closes the asset's file descriptor as well.
        return BitmapDescriptorFactory.fromBitmap(assetFileDescriptor.createInputStream().use { BitmapFactory.decodeStream(it) })
    }
}
