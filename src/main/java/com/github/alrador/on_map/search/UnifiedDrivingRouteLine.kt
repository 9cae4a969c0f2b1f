/*
 * A driving route line sent to Dart, with its steps and endpoints.
 */
package com.github.alrador.on_map.search

class UnifiedDrivingRouteLine(val distance: Int, val duration: Int, val allStep: List<UnifiedRouteStep>, val start: UnifiedRouteNode, val terminal: UnifiedRouteNode, val title: String)
