/*
 * Registers the enterprise services in a lazily loaded Koin module so they can be resolved by type
 * or by interface elsewhere. Most entries are singletons built from their constructors, while the
 * factory entries build a new instance on every request. Some singletons pull paths by string
 * qualifier from the named factories at the bottom, so each qualifier string must match between
 * the definition and the lookup. Interface bindings let callers ask for abstractions such as
 * VmOptionsPreprocessor or SettingsStorage and receive these enterprise implementations.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import kotlinx.serialization.builtins.ListSerializer
import okio.Path
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.lazyModule

// Koin definitions for the enterprise services; each one resolves its dependencies from the scope.
internal val lazyEnterpriseModule = lazyModule {
    single { EnterpriseInstallationInfoProvider() }
    singleOf(::EnterpriseMachineConfigRefresher)
    singleOf(::EnterpriseBasicLicenseParameters)
    singleOf(::EnterpriseCircuitBreakersProvider)
    singleOf(::EnterpriseToolsEventsProcessor)
    singleOf(::EnterpriseRestApiEndpointsSettings)
    singleOf(::EnterpriseFeatureFlags)
    singleOf(::EnterpriseFeatureUsageStatisticsSettingsProvider)
    singleOf(::EnterpriseTelemetrySettingsProvider)
    singleOf(::EnterpriseTelemetryProductAllowList)
    singleOf(::EnterpriseServiceCache)
    singleOf(::EnterpriseSettingsProvider)
    // Both interfaces are bound to this one definition, so code resolving either of them shares
    // the same instance.
    singleOf(::EnterpriseConfigManagerImpl) binds arrayOf(
        EnterpriseConfigManager::class,
        EnterpriseConfigManagerInitializer::class
    )
    single { EnterpriseFusAssistantProvider(get()) }
    // The thirteen get() calls are matched to constructor parameters by position and inferred
    // type, so changing the constructor signature means updating this list.
    single {
        EnterpriseSettingsRefresher(
            get(), get(), get(), get(), get(), get(), get(),
            get(), get(), get(), get(), get(), get()
        )
    }
    single { EnterpriseToolInstaller(get(), get(), get(), get()) }
    // The cache is built through the cache manager factory from the path resolved by the
    // autoInstalledToolsCache qualifier, a serializer for a list of AutoInstalledToolV2, and an
    // empty list as the remaining argument.
    single {
        EnterpriseAutoInstalledToolsCache(
            get<EnterpriseCacheManagerFactory>().create(
                get<Path>(named("autoInstalledToolsCache")),
                ListSerializer(AutoInstalledToolV2.serializer()),
                emptyList()
            )
        )
    }
    single { EnterpriseToolboxSupportedVersionProvider(get(), get()) }
    single { EnterpriseToolboxVersionController(get(), get(), get(), get()) }
    // getAll collects every definition bound to CustomVmOptionHandlingStrategy, currently only the
    // one on the next line, so a new strategy is picked up just by binding it.
    single { EnterpriseVmOptionsPreprocessor(getAll<CustomVmOptionHandlingStrategy>()) } bind VmOptionsPreprocessor::class
    single { XmxNotLessThanVmOptionHandlingStrategy() } bind CustomVmOptionHandlingStrategy::class
    single { EnterpriseToolboxSettingsManagerImpl(get(), get(), get(), get()) } binds arrayOf(
        EnterpriseToolboxSettingsManager::class,
        EnterpriseToolboxSettingsProvider::class
    )
    single { EnterpriseToolboxForcedSettingsChecker(get(), get()) } bind ForcedSettingsChecker::class
    // The second argument is resolved by the toolboxSettingsStorage qualifier, which comes from
    // the factory further down that computes the path on each resolve.
    single { EnterpriseToolboxSettingsStorage(get(), get(named("toolboxSettingsStorage"))) } bind SettingsStorage::class
    single { EnterprisePluginSubscriptionsPathResolver(get()) }
    single { EnterprisePluginSubscriptionsCleaner(get(), get()) }
    factoryOf(::EnterpriseFixOpenProductProvider) bind FixOpenProductProvider::class
    factoryOf(::EnterpriseDefaultInstalledToolsCheckerImpl)
    // Because this is a factory, a lookup of either interface gets its own new instance, so the
    // two bindings do not share state.
    factoryOf(::EnterpriseLicenseLimitStatusManagerImpl) binds arrayOf(
        EnterpriseLicenseLimitStatusManager::class,
        EnterpriseLicenseLimitSettingsProvider::class
    )
    factoryOf(::EnterpriseJBClientLocalAgentProvider) bind JBClientLocalAgentProvider::class
    // initConfigLocalStorage runs again on every lookup of this qualifier.
    factory(named("enterpriseConfigLocalStorage")) { initConfigLocalStorage() }
    factory(named("toolboxSettingsStorage")) {
        EnterprisePathsProvider.getToolboxSettingsPath(pathsProvider = get())
    }
    // This qualifier string must equal the one used when building the auto-installed tools cache;
    // a mismatch would surface only when that singleton is first created.
    factory(named("autoInstalledToolsCache")) {
        EnterprisePathsProvider.getAutoInstalledToolsCachePath(
            pathsProvider = get()
        )
    }
}
