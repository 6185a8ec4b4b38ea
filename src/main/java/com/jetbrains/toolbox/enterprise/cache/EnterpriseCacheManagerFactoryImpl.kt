/*
 * Implements the enterprise cache factory by passing each request unchanged to a general
 * CacheManagerFactory, so enterprise callers depend only on their own interface.
 */
package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.CacheManagerFactory
import kotlinx.serialization.KSerializer
import okio.Path

class EnterpriseCacheManagerFactoryImpl(
  private val cacheManagerFactory: CacheManagerFactory
) : EnterpriseCacheManagerFactory {

  override fun <T> create(filePath: Path, serializer: KSerializer<T>, defaultValue: T): CacheManager<T> {
    return cacheManagerFactory.create(filePath, serializer, defaultValue)
  }
}
