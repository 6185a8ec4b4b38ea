/*
 * Builds a lazily loaded Koin module in which each enterprise component is a singleton, created on
 * first request with constructor arguments resolved from the container. Plain get() picks a
 * definition by the parameter's type, and getAll passes every definition of a type as a list.
 * Because resolution happens at creation, the order of declarations does not matter, but a missing
 * dependency fails only when it is first requested.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.serialization.builtins.ListSerializer
import org.koin.core.qualifier.named
import org.koin.dsl.lazyModule

// Koin singletons for the enterprise plugin, notification, feed, settings and service objects.
val lazyEnterpriseModule = lazyModule {

    // Registered under the interface type only, so callers must ask for
    // EnterprisePluginInstallationManager, not the Impl class.
    single<EnterprisePluginInstallationManager> {
        // getAll supplies every registered ToolPluginDownloader, or an empty list if there are
        // none.
        EnterprisePluginInstallationManagerImpl(get(),
                                                get(),
                                                get(),
                                                getAll<ToolPluginDownloader>(),
                                                get())
    }
    single { EnterpriseNotificationManager(get()) }
    // The explicit type argument fixes the fifth argument's lookup to AvailableToolProvider; the
    // other arguments are resolved by type inference.
    single<EnterpriseToolOptionsProvider> { EnterpriseToolOptionsProviderImpl(get(), get(), get(), get(), get<AvailableToolProvider>(), get()) }
    single { EnterpriseFeedFilterProvider(get(), get(), get(), get()) }
    // The named qualifier must match a definition registered under exactly "feedFilterCache". The
    // value given to create is a FeedFilter built from two ToolFilters over empty maps, an empty
    // list and true.
    single { EnterpriseFeedFilterProviderCache(get<EnterpriseCacheManagerFactory>().create(get(named("feedFilterCache")), FeedFilter.serializer(), FeedFilter(ToolFilter(emptyMap()), ToolFilter(emptyMap()), emptyList(), true))) }
    single { EnterprisePluginETagProvider(get(), get()) }
    // Receives all registered ToolPluginInstaller definitions as a list.
    single { EnterprisePluginInstaller(getAll<ToolPluginInstaller>(), get()) }
    single { EnterprisePluginDownloadUrlResolver() }
    single { EnterpriseRestartNotificationPayloadComposer(get()) }
    single { EnterpriseIntelliJToolRestartNotifier(get(), get(), get(), get()) }
    single { EnterpriseIntelliJToolRestarter(get(), get(), get()) }
    single { EnterpriseSettingsControlIntervalsProvider(get()) }
    single { EnterpriseToolForcedSettingsChecker(get(), get()) }
    // ListSerializer wraps the ServiceV2 serializer, so the cached value is serialized as a list
    // and given an empty list to create.
    single { EnterpriseServiceCache(get<EnterpriseCacheManagerFactory>().create(get(named("enterpriseServices")), ListSerializer(ServiceV2.serializer()), emptyList())) }

}
