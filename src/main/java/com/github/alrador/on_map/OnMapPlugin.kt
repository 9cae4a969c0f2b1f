/*
 * Connects the map plugin to a Flutter engine and its host activity. On engine attach it opens the
 * navigation and search channels and saves the binding. On each activity attach it registers the
 * navigation and map view factories, or hands the new activity to them, opens location channels
 * bound to that activity, and initializes the Baidu map SDK with GCJ02 coordinates. The saved
 * binding is read on activity attach, so engine attach has to come first. The factories are kept
 * so that a later activity can replace the one they hold.
 */
package com.github.alrador.on_map

import android.content.Context

import androidx.lifecycle.Lifecycle

import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.github.alrador.on_map.location.ONMapLocation
import com.github.alrador.on_map.map.NATIVE_VIEW_ON_MAP_VIEW
import com.github.alrador.on_map.map.ONMapViewFactory
import com.github.alrador.on_map.nav.ONMapNav
import com.github.alrador.on_map.nav.ONMapNavViewFactory
import com.github.alrador.on_map.search.ONMapSearch

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class OnMapPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var context: Context
    var lifecycle: Lifecycle? = null

    /**
     * Set in onAttachedToEngine and read in onAttachedToActivity; reading it before it is set
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var flutterPluginBinding: FlutterPluginBinding

    /**
     * Null until the first activity attach; once set, it marks both view types as already
     * registered.
     */
    private var navViewFactory: ONMapNavViewFactory? = null
    private var mapViewFactory: ONMapViewFactory? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // The application context outlives any single activity, so it can be kept across activity
        // changes.
        context = flutterPluginBinding.applicationContext

        ONMapNav(context).let {
            it.initMethodChannel(flutterPluginBinding.binaryMessenger)
            it.initEventChannel(flutterPluginBinding.binaryMessenger)
        }

        ONMapSearch(context, flutterPluginBinding.binaryMessenger).let {
            it.initMethodChannel(flutterPluginBinding.binaryMessenger)
        }

        this.flutterPluginBinding = flutterPluginBinding
    }

    private fun registerView(
        flutterPluginBinding: FlutterPluginBinding,
        activity: FlutterFragmentActivity
    ) {
        // A view type can be registered only once, so on a later attach the factories registered
        // first take the new activity.
        if (navViewFactory != null) {
            navViewFactory?.activity = activity
            mapViewFactory?.activity = activity
            return
        }
        // navigation view
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "com.alrador.onmap/view/ONMapNavView",
            ONMapNavViewFactory(flutterPluginBinding.binaryMessenger, activity).also { navViewFactory = it }
        )
        // map view
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            NATIVE_VIEW_ON_MAP_VIEW,
            ONMapViewFactory(flutterPluginBinding.binaryMessenger, activity, flutterPluginBinding).also { mapViewFactory = it }
        )
    }

    override fun onDetachedFromActivity() {
        lifecycle = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A configuration change runs the full attach path again, so the view factories and the
        // location channels take the new activity.
        onAttachedToActivity(binding)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The cast throws ClassCastException unless the host activity is a
        // FlutterFragmentActivity.
        registerView(flutterPluginBinding, binding.activity as FlutterFragmentActivity)

        // A new ONMapLocation is made on every attach, including after a configuration change, so
        // its channels are set up again for the current activity.
        ONMapLocation(
            context,
            binding.activity
        ).let {
            it.initEventChannel(flutterPluginBinding.binaryMessenger)
            it.initMethodChannel(flutterPluginBinding.binaryMessenger)
        }

        //初始化百度地图
        SDKInitializer.initialize(binding.activity.application)
        // The SDK then treats the coordinates it takes and returns as GCJ02.
        SDKInitializer.setCoordType(CoordType.GCJ02)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {}

    /**
     * Uses the same path as a full detach, which only clears lifecycle.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity()
    }


}
