/*
 * Data holder pairing an event name with an untyped payload.
 */
package com.github.alrador.on_map.data

class UnifiedONMapNavResponse(val event: String, val data: Any?)
