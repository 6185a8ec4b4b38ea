/*
 * Builds cache managers for values of type T, either from a string key or from an okio file path,
 * each with a serializer and default value.
 */
package com.jetbrains.toolbox.manager

import kotlinx.serialization.KSerializer
import okio.Path

interface CacheManagerFactory {

    fun <T> create(key: String, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>

    fun <T> create(file: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>
}
