/*
 * A route endpoint: a map coordinate paired with its title text.
 */
package com.github.alrador.on_map.search

import com.github.alrador.on_map.map.UnifiedONMapLatLng

class UnifiedRouteNode(val location: UnifiedONMapLatLng, val title: String)
