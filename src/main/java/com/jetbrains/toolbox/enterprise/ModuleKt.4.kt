/*
 * Declares the Koin dependency graph for the enterprise features. A private module registers
 * kotlinx serializers for enterprise cache and settings types, and the public lazyEnterpriseModule
 * includes it and defines each enterprise component as a single, built on first resolution and
 * then shared. Dependencies come through get(), either by parameter type or by a named qualifier.
 * Many definitions also register secondary types through bind or binds, so generic consumers of
 * protocol handlers, cache managers, forced-settings checkers and refresh steps receive the
 * enterprise implementations. The qualified Path definitions at the end place the enterprise files
 * under one directory derived from appDirectory.
 */
package com.jetbrains.toolbox.enterprise

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthServiceHandler
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import okio.Path
import org.koin.core.annotation.KoinExperimentalAPI
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * The opt-in is required because a call inside this module is marked with KoinExperimentalAPI;
 * without it the compiler reports that use.
 */
@OptIn(KoinExperimentalAPI::class)
private val enterpriseSerializersModule = module {
    // Contextual entries supply serializers for properties marked @Contextual in serializable
    // classes. A format built without these registrations cannot find a serializer for such a
    // property and throws when encoding or decoding it.
    serializersModule(SerializersModule {
        contextual(PositionInEnum.serializer())
        // AutoInstalledToolsCacheEntry is the only subclass registered for CacheEntry. The default
        // deserializer returns that same serializer for any type name that matches no registered
        // subclass, so such JSON is read as an AutoInstalledToolsCacheEntry instead of failing.
        polymorphic(CacheEntry::class) {
            subclass(AutoInstalledToolsCacheEntry.serializer())
            defaultDeserializer { AutoInstalledToolsCacheEntry.serializer() }
        }
        // The nested AppInfoDescription type is registered here in the same way, so it can be used
        // as a contextual property inside cached feed filter data.
        contextual(FeedFilterProviderCache.CacheEntry.AppInfoDescription.serializer())
        contextual(EnterpriseToolOptionsProvider.ConfiguredOptions.serializer())
        contextual(EnterpriseSettingsRefresher.Description.serializer())
    })
}

// Registers the enterprise services, handlers and managers, including the shared serializers module.
val lazyEnterpriseModule = module {
    // Including the serializer module here means that loading lazyEnterpriseModule alone also
    // brings in the serializer registrations.
    includes(enterpriseSerializersModule)

    // Each factory function receives the Koin scope and the parameters of the get call, so it can
    // resolve its own dependencies. The declared type is the key that consumers must request.
    single<ToolboxEnterpriseAccountProvider> { createToolboxEnterpriseAccountProvider(this, it) }
    single {
        // Arguments are matched to constructor parameters by position, and each is resolved by its
        // parameter type. Only the fourth is looked up under the "enterprise" qualifier, so
        // reordering the constructor means moving named(...) with it.
        EnterpriseMachineConfigDownloader(
            get(),
            get(),
            get(),
            get(named("enterprise")),
            get(),
            get(),
            get()
        )
    }
    // The "CoroutineScope" and "IO" qualifiers must be defined in some loaded module. Because
    // these definitions are lazy, a missing one throws only when this single is first resolved,
    // not when the module loads.
    single { EnterpriseMachineConfigRefresher(get(), get(named("CoroutineScope")), get()) }
    // Receives the Path defined below under "fleetInfo", which resolves to
    // appDirectory/enterprise/fleet-info.
    single { EnterpriseMachineConfigStorage(get(named("fleetInfo")), get(named("IO"))) }
    single { EnterpriseConfigManager(get(), get(), get(), get(), get(named("CoroutineScope"))) }
    // With binds, this one instance also answers requests for EnterpriseInvitationManager and
    // ProtocolHandler. Whichever type is requested, callers share the same object and its state.
    single<EnterpriseInvitationManagerImpl> { createEnterpriseInvitationManagerImpl(this, it) }.binds(
        arrayOf(
            EnterpriseInvitationManager::class,
            ProtocolHandler::class
        )
    )
    // This is one of three ProtocolHandler bindings here. Code that collects every ProtocolHandler
    // receives this handler, the reauthentication handler and the invitation manager.
    single { EnterpriseInstallPluginProtocolHandler(get(), get(named("enterprise"))) }.bind<ProtocolHandler>()
    single { EnterpriseReauthenticationProtocolHandler(get()) }.bind<ProtocolHandler>()
    single<EnterpriseIntelliJAuthManager> { createEnterpriseIntelliJAuthManager(this, it) }
    // Registering under ResetToolSettingsHandler as well lets generic tool-reset code reach the
    // enterprise handler without knowing its concrete type.
    single<EnterpriseResetSettingsHandler> { createEnterpriseResetSettingsHandler(this, it) }.bind<ResetToolSettingsHandler>()
    single<EnterpriseCustomHeaderContributor> { createEnterpriseCustomHeaderContributor(this, it) }.bind<CustomHeaderContributor>()
    single<EnterprisePredefinedVmOptionsProvider> { createEnterprisePredefinedVmOptionsProvider(this, it) }
    single<EnterpriseVmOptionsChangesCalculator> { createEnterpriseVmOptionsChangesCalculator(this, it) }
    single<EnterpriseVmOptionsManager> { createEnterpriseVmOptionsManager(this, it) }
    single<EnterpriseDisabledPluginsChangesCalculator> { createEnterpriseDisabledPluginsChangesCalculator(this, it) }
    single<EnterpriseDisabledPluginsManager> { createEnterpriseDisabledPluginsManager(this, it) }
    single<EnterprisePluginChannelDetector> { createEnterprisePluginChannelDetector(this, it) }
    single<EnterpriseRequiredPluginsManager> { createEnterpriseRequiredPluginsManager(this, it) }
    single<EnterprisePluginsBatchLoader> { createEnterprisePluginsBatchLoader(this, it) }
    single<EnterprisePluginInstallationManager> { createEnterprisePluginInstallationManager(this, it) }
    single<EnterpriseNotificationManager> { createEnterpriseNotificationManager(this, it) }
    single<EnterpriseToolOptionsProvider> { createEnterpriseToolOptionsProvider(this, it) }
    single<EnterpriseFeedFilterProvider> { createEnterpriseFeedFilterProvider(this, it) }.bind<FeedFilterProvider>()
    // This is the first of three EnterpriseCacheManager bindings, alongside the service cache and
    // the auto-installed tools cache. A consumer collecting all cache managers gets each of them.
    single<EnterpriseFeedFilterProviderCache> { createEnterpriseFeedFilterProviderCache(this, it) }.bind<EnterpriseCacheManager>()
    single<EnterprisePluginETagProvider> { createEnterprisePluginETagProvider(this, it) }
    single {
        EnterprisePluginInstaller(
            get(),
            get(named("enterprise")),
            get(),
            get(),
            get(named("CoroutineScope")),
            get(),
            get()
        )
    }
    single {
        EnterprisePluginDownloadUrlResolver(
            get(),
            get(named("CoroutineScope")),
            get(named("enterprise")),
            get(),
            get(),
            get(named("IO"))
        )
    }
    single { EnterpriseRestartNotificationPayloadComposer(get()) }
    single {
        EnterpriseIntelliJToolRestartNotifier(
            get(),
            get(named("IO")),
            get(named("CoroutineScope"))
        )
    }
    single {
        EnterpriseIntelliJToolRestarter(
            get(), get(),
            get()
        )
    }
    single<EnterpriseSettingsControlIntervalsProvider> { createEnterpriseSettingsControlIntervalsProvider(this, it) }
    // This is one of two EnterpriseForcedSettingsChecker bindings; the toolbox-level checker
    // further down is the other. Code requesting all checkers sees both.
    single<EnterpriseToolForcedSettingsChecker> { createEnterpriseToolForcedSettingsChecker(this, it) }.bind<EnterpriseForcedSettingsChecker>()
    single<EnterpriseServiceCache> { createEnterpriseServiceCache(this, it) }.bind<EnterpriseCacheManager>()
    single<EnterpriseFusAssistantProvider> { createEnterpriseFusAssistantProvider(this, it) }.bind<FusAssistantProvider>()
    // Bound as an ApplicationsRefreshStep, so the settings refresher takes part wherever refresh
    // steps are collected.
    single<EnterpriseSettingsRefresher> { createEnterpriseSettingsRefresher(this, it) }.bind<ApplicationsRefreshStep>()
    single {
        // The installer receives the enterprise directory itself rather than one of the file paths
        // derived from it.
        EnterpriseToolInstaller(
            get(),
            get(),
            get(named("IO")),
            get(named("enterpriseDirectory"))
        )
    }
    // The cache file is appDirectory/enterprise/installed-tools.json, taken from the
    // "autoInstalledToolsCache" definition. This is the third EnterpriseCacheManager binding.
    single { EnterpriseAutoInstalledToolsCache(get(named("IO")), get(named("autoInstalledToolsCache"))) }.bind<EnterpriseCacheManager>()
    single {
        EnterpriseToolboxSupportedVersionProvider(
            get(named("enterprise")),
            get()
        )
    }
    single {
        EnterpriseToolboxVersionController(
            get(), get(), get(),
            get(named("enterprise")), get(), get()
        )
    }
    single { EnterpriseVmOptionsPreprocessor(get(named("enterpriseDirectory")), get()) }
    // Exposed as a CustomVmOptionHandlingStrategy so that code collecting VM option strategies
    // includes this one.
    single<XmxNotLessThanVmOptionHandlingStrategy> { createXmxNotLessThanVmOptionHandlingStrategy(this, it) }.bind<CustomVmOptionHandlingStrategy>()
    // A single instance backs EnterpriseToolboxSettingsManager, EnterpriseToolboxSettingsProvider
    // and LockedSettingsContributor. Whatever the manager holds is therefore the same object state
    // seen through the other two types.
    single<EnterpriseToolboxSettingsManagerImpl> {
        createEnterpriseToolboxSettingsManagerImpl(
            this,
            it
        )
    }.binds(arrayOf(EnterpriseToolboxSettingsManager::class, EnterpriseToolboxSettingsProvider::class, LockedSettingsContributor::class))
    single<EnterpriseToolboxForcedSettingsChecker> { createEnterpriseToolboxForcedSettingsChecker(this, it) }.bind<EnterpriseForcedSettingsChecker>()
    single<EnterpriseToolboxSettingsStorage> { createEnterpriseToolboxSettingsStorage(this, it) }
    single<EnterprisePluginSubscriptionsPathResolver> { createEnterprisePluginSubscriptionsPathResolver(this, it) }
    single<EnterprisePluginSubscriptionsCleaner> {
        createEnterprisePluginSubscriptionsCleaner(this, it)
    }
    single {
        JoinTbeCommandHandler(
            get(),
            get(),
            get(),
            get()
        )
    }
    single { JoinCwmInTbeCommandHandler(get(named("enterprise")), get()) }
    single { JoinPublicCwmCommandHandler(get(named("enterprise")), get()) }
    // Bound as a ToolRefreshHandler, so the VSCode configurator is reached through generic tool
    // refresh handling as well as by its own type.
    single<VSCodeConfigurator> { createVSCodeConfigurator(this, it) }.bind<ToolRefreshHandler>()
    single {
        EnterpriseToolConfigurationStepsFactory(get())
    }
    single { EnterpriseToolsReconfigurator(get(), get(named("CoroutineScope"))) }
    single {
        // The importer gets the enterprise directory path and two qualified values, and is also
        // registered as a ToolInstaller.
        EnterprisePluginSubscriptionsImporter(
            get(),
            get(named("enterpriseDirectory")),
            get(),
            get(),
            get(named("enterprise")),
            get(named("CoroutineScope")),
            get()
        )
    }.bind<ToolInstaller>()
    // Consumers that only read the license limit status can depend on the provider type; it
    // resolves to this same manager instance.
    single<EnterpriseLicenseLimitStatusManager> { createEnterpriseLicenseLimitStatusManager(this, it) }.bind<EnterpriseLicenseLimitStatusProvider>()
    single { EnterpriseServerReachabilityChecker(get(), get(), get(), get()) }
    single { EnterpriseFleetInfoFileEditor(get()) }
    // This verifier is registered under the "enterprise" qualifier, so a plain
    // get<IntelliJPluginVerifier>() does not return it. Koin keys definitions by type plus
    // qualifier, which is also why the many get(named("enterprise")) calls above can each resolve
    // a different type.
    single<IntelliJPluginVerifier>(named("enterprise")) { createIntelliJPluginVerifier(this, it) }
    single<EnterpriseIntelliJToolLoadedPluginsClient> { createEnterpriseIntelliJToolLoadedPluginsClient(this, it) }
    single {
        EnterprisePluginETagFetcher(
            get(),
            get(named("CoroutineScope")),
            get(named("IO")),
            get(named("enterprise")),
            get()
        )
    }
    single { HttpUtilsConnector(get()) }
    single { EnterpriseCacheManagerFactory(get(), get(), get(named("CoroutineScope")), get()) }
    single<EnterpriseToolConfigurator> {
        createEnterpriseToolConfigurator(this, it)
    }.bind<ToolConfigurator>()
    // A no-op ToolReconfigurator that ignores its three arguments. The qualifier keeps it apart
    // from any unqualified ToolReconfigurator, so it is obtained only by requesting
    // "disableEnterpriseModeConfigurator".
    single(named("disableEnterpriseModeConfigurator")) { ToolReconfigurator { _, _, _ -> } }
    single {
        // Registered as IDESMetrics; its second dependency comes from the "fusRoute" qualifier
        // rather than by type.
        IDESMetricsImpl(
            get(named("IO")),
            get(named("fusRoute")),
            get(named("enterprise")),
            get()
        )
    }.bind<IDESMetrics>()
    single {
        EnterpriseToolTerminatorFactory(get(), get(), get())
    }

    // This is the root of all enterprise paths: okio's div appends one child segment, so an
    // appDirectory of A gives A/enterprise. The definitions below derive from this qualified Path,
    // so changing it relocates every enterprise file.
    single(named("enterpriseDirectory")) { appDirectory / "enterprise" }
    single(named("autoInstalledToolsCache")) { get<Path>(named("enterpriseDirectory")) / "installed-tools.json" }
    // Resolves to A/enterprise/feed-filter-cache.json, with A being appDirectory.
    single(named("feedFilterCache")) { get<Path>(named("enterpriseDirectory")) / "feed-filter-cache.json" }
    single(named("toolboxSettingsStorage")) { get<Path>(named("enterpriseDirectory")) / "toolbox-settings.json" }
    single(named("fleetInfo")) { get<Path>(named("enterpriseDirectory")) / "fleet-info" }
    // Resolves to the directory A/enterprise/services. Unlike the entries above it, this path has
    // no file extension.
    single(named("enterpriseServices")) { get<Path>(named("enterpriseDirectory")) / "services" }

    // Registered as a StationServiceRequestHandler under the "/enterprise-auth" qualifier. Lookups
    // must use that exact string, including the leading slash.
    single(named("/enterprise-auth")) { EnterpriseAuthServiceHandler(get(), get()) }.bind<StationServiceRequestHandler>()
}
