/*
 * Declares how enterprise code gets a CacheManager backed by a file, serializer and default value.
 */
package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager
import kotlinx.serialization.KSerializer
import okio.Path

interface EnterpriseCacheManagerFactory {
  fun <T> create(filePath: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T>
}
