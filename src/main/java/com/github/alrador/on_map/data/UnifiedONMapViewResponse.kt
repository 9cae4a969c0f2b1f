/*
 * Data holder pairing an event name with an untyped payload.
 */
package com.github.alrador.on_map.data

class UnifiedONMapViewResponse(
        val event: String,
        val data: Any?
)
