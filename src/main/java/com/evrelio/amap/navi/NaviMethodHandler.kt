/*
 * Member-less method-channel handler type implemented by ShowRouteActivity, StartNavi and
 * StartNaviWithoutParams.
 */
package com.evrelio.amap.navi

import io.flutter.plugin.common.MethodChannel

interface NaviMethodHandler : MethodChannel.MethodCallHandler {
}
