/*
 * Registers the licensing beans with Koin: a FeedLicenseInfoProvider built from the available-tool
 * state and the shared scope is bound as a LicenseInfoProviderComponent, and
 * LicenseInfoProviderImpl combines every such component with a licenses.json cache and a clock,
 * serving as the LicenseInfoProvider.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import org.koin.dsl.bind
import org.koin.dsl.module

val licenseModule = module {
    single {
        FeedLicenseInfoProvider(
            get<AvailableToolProvider>().state,
            get<CoroutineScope>()
        )
    } bind LicenseInfoProviderComponent::class

    single {
        // getAll returns every definition bound to LicenseInfoProviderComponent, so another bound
        // single is picked up here without editing this block.
        val providerComponents = getAll<LicenseInfoProviderComponent>()
        val cacheManager =
            get<CacheManagerFactory>().create(
                "licenses.json",
                MapSerializer(
                    LicenseSource.serializer(),
                    ListSerializer(LicenseInfo.serializer())
                ),
                emptyMap()
            )
        val clock = get<Clock>()

        LicenseInfoProviderImpl(
            providerComponents,
            cacheManager,
            clock,
            get<CoroutineScope>()
        )
    } bind LicenseInfoProvider::class
}
