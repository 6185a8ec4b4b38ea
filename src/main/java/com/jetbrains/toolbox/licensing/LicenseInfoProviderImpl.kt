/*
 * Gathers licenses from several provider components into one cache keyed by license source, and
 * exposes them as a state flow of license collections. A coroutine launched at construction merges
 * all providers' flows and overwrites each source's cache entry whenever that source emits.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

internal class LicenseInfoProviderImpl(
    providerComponents: List<LicenseInfoProviderComponent>,
    cacheManager: CacheManager<Map<LicenseSource, List<LicenseInfo>>>,
    clock: Clock,
    coroutineScope: CoroutineScope,
) : LicenseInfoProvider {

    /**
     * Each collection flattens the cached lists of all sources into one list and is stamped with
     * clock.now() when the mapping runs.
     */
    override val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>> =
        cacheManager.cache.mapState {
            LicenseCollectionImpl(
                it.values.flatten(),
                clock.now(),
            )
        }

    init {
        coroutineScope.launch {
            // Each emission is paired with its provider's licenseSource so the shared collector
            // knows which cache entry to replace; an empty emission stores an empty list for that
            // source rather than removing the key.
            providerComponents.map { provider ->
                provider.licenseInfo.map { license -> provider.licenseSource to license }
            }.merge()
                .collectLatest { (source, licenseInfos) ->
                    // Replace the cached licenses of this source with the whole new set
                    cacheManager.cache.update { oldValue -> oldValue + (source to licenseInfos.toList()) }
                }
        }
    }
}
