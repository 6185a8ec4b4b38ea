/*
 * Exposes a cached value of type T as a mutable state flow, plus a reset.
 */
package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.MutableStateFlow

interface CacheManager<T> {
    val cache: MutableStateFlow<T>
    fun reset()
}
