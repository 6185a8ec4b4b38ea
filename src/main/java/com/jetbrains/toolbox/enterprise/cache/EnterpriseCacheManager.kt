/*
 * Wraps a CacheManager so subclasses inherit its methods through Kotlin interface delegation.
 */
package com.jetbrains.toolbox.enterprise.cache

import com.jetbrains.toolbox.manager.CacheManager

abstract class EnterpriseCacheManager<T>(
  cacheManager: CacheManager<T>,
) : CacheManager<T> by cacheManager
