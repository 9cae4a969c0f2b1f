/*
 * Declares a class with no members, fields or state.
 */
package com.github.alrador.on_map.map

class UnifiedONMapSugLocation
