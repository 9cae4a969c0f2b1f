/*
 * Flutter method-channel call handler type with no members of its own.
 */
package com.evrelio.amap.navi

import io.flutter.plugin.common.MethodChannel

interface LocationMethodHandler : MethodChannel.MethodCallHandler {
}
