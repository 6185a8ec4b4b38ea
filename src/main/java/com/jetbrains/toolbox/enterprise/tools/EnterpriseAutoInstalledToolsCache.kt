/*
 * Binds EnterpriseCacheManager to cached lists of AutoInstalledToolV2 entries.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.manager.CacheManager

/**
 * Adds no members; the given CacheManager is passed straight to the superclass constructor.
 */
class EnterpriseAutoInstalledToolsCache(
  cacheManager: CacheManager<List<AutoInstalledToolV2>>
) : EnterpriseCacheManager<List<AutoInstalledToolV2>>(cacheManager)
