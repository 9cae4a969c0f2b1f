/*
 * Lets callers expose an AndroidX Lifecycle through one property.
 */
package com.github.alrador.on_map.lifecycle

import androidx.lifecycle.Lifecycle

/**
 *   提供 [Lifecycle] 的接口
 */
interface LifecycleProvider {
    val lifecycle: Lifecycle
}
