/*
 * Holds one latitude/longitude pair parsed from a route request node.
 */
package com.github.alrador.on_map.search

class RouteSearchNode(val lat: Double, val lng: Double)
