/*
 * Wires the enterprise features into Koin through three private modules that enterpriseModule
 * joins. One holds a registrar factory, one holds singles built on first lookup, and one holds
 * singles built when Koin starts. Each definition resolves its constructor arguments with get() by
 * type, or by a named qualifier where values share a type. The enterprise paths are an example:
 * the enterprise directory is a named Path, and every cache or storage file is a named Path
 * resolved under it. Several singles are also bound to shared interfaces such as ProtocolHandler
 * or EnterpriseCacheManager, so getAll of that interface returns them together. The eager singles
 * resolve lazy ones at startup, which builds those too.
 */
package com.jetbrains.toolbox.enterprise

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthServiceHandler
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.VSCodeConfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileEditor
import com.jetbrains.toolbox.enterprise.fleet.EnterpriseFleetInfoFileManager
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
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
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import okio.Path

import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

// One enterprise module with every binding the rival module files (Module.kt, Module.2.kt, Module.3.kt,
// ModuleKt.2.kt ... ModuleKt.5.kt) add, each built with its class's real constructor.

private val enterpriseSerializersModule = module {
  // factory builds a new registrar on every lookup; the bind lets it be found as
  // ExtensionRegistrar.
  factory { EnterpriseExtensionRegistrar() } bind ExtensionRegistrar::class
}

/**
 * Singles here are built lazily, on first lookup.
 */
private val lazyEnterpriseModule = module {

  // getEnterprise runs once, when this single is first looked up, and every later lookup of its
  // result type gets that same value.
  single { get<com.jetbrains.toolbox.accounts.AccountManager>().getEnterprise() }

  // Config: machine config files, download, refresh
  single { EnterpriseMachineConfigDownloader(get()) }
  // The machine config downloader, refresher and storage are singles, so each exists once in the
  // container, and all their arguments are resolved by type.
  single { EnterpriseMachineConfigRefresher(get(), get(), get()) }
  // Both paths have the same type, so the qualifiers alone keep admin and user apart.
  single { EnterpriseMachineConfigStorage(get(TbeConfigType.ADMIN), get(TbeConfigType.USER), get()) }
  // Registered under EnterpriseConfigManager only, so lookups by the Impl type will not find it.
  single<EnterpriseConfigManager> { EnterpriseConfigManagerImpl(get(), get()) }
  // One instance serves both EnterpriseInvitationManager and ProtocolHandler.
  single { EnterpriseInvitationManagerImpl(get(), get(), get(), get(), get(), get(), get(), get()) } binds
    // binds adds secondary types to one definition, so getAll<ProtocolHandler>() includes this
    // manager as well as the two handlers below.
    arrayOf(EnterpriseInvitationManager::class, ProtocolHandler::class)
  single { EnterpriseInstallPluginProtocolHandler(get(), get(), get(), get(), get(), get(), get(), get()) } bind ProtocolHandler::class
  // This is the third ProtocolHandler in this module; getAll<ProtocolHandler>() returns all three
  // instances.
  single { EnterpriseReauthenticationProtocolHandler(get(), get(), get()) } bind ProtocolHandler::class
  single<EnterpriseServerReachabilityChecker> { EnterpriseServerReachabilityCheckerImpl(get()) }

  // Join commands
  single<JoinTbeCommandHandler> { JoinTbeCommandHandlerImpl(get()) }
  // single<Interface> registers each join handler under its interface alone, so a lookup by the
  // Impl class finds nothing.
  single<JoinCwmInTbeCommandHandler> { JoinCwmInTbeCommandHandlerImpl(get(), get(), get(), get()) }
  single<JoinPublicCwmCommandHandler> { JoinPublicCwmCommandHandlerImpl(get()) }

  // IDE token hand-off and headers
  single<EnterpriseIntelliJAuthManager> { EnterpriseIntelliJAuthManagerImpl(get(), get(), get(), get(), get(), get(), getAll(), get()) }
  // A lookup of this handler must carry the named("/enterprise-auth") qualifier. The bind adds
  // StationServiceRequestHandler as a second type of the same instance, so getAll of that type
  // includes it.
  single(named("/enterprise-auth")) { EnterpriseAuthServiceHandler(get(), get()) } bind StationServiceRequestHandler::class
  single { EnterpriseCustomHeaderContributor(get()) } bind CustomHeaderContributor::class

  // Settings refresh
  single { EnterpriseSettingsControlIntervalsProvider(get()) }
  // Resolves thirteen dependencies when first built. It is bound as an ApplicationsRefreshStep, so
  // getAll of that type includes it.
  single { EnterpriseSettingsRefresher(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) } bind
    ApplicationsRefreshStep::class
  single<EnterpriseToolOptionsProvider> { EnterpriseToolOptionsProviderImpl(get(), get(), get(), get(), get(), get()) }
  single { EnterpriseToolboxSupportedVersionProvider(get(), get()) }
  single { EnterpriseToolboxVersionController(get(), get(), get(), get()) }
  single { EnterpriseLicenseLimitStatusManager() } bind EnterpriseLicenseLimitStatusProvider::class
  // The second argument is the Path named toolboxSettingsStorage, defined further down as
  // toolbox-settings.json in the enterprise directory. Because the lookup runs only when this
  // single is built, the definition order in the module does not matter.
  single { EnterpriseToolboxSettingsStorage(get(), get(named("toolboxSettingsStorage"))) }
  // One settings manager answers for three interfaces, so a change made through one is seen
  // through the others.
  single { EnterpriseToolboxSettingsManagerImpl(get(), get(), get(), get()) } binds
    arrayOf(EnterpriseToolboxSettingsManager::class, EnterpriseToolboxSettingsProvider::class, LockedSettingsContributor::class)
  // Both checkers are bound to EnterpriseForcedSettingsChecker, so getAll of that type returns
  // both instances.
  single { EnterpriseToolboxForcedSettingsChecker(get(), get()) } bind EnterpriseForcedSettingsChecker::class
  single { EnterpriseToolForcedSettingsChecker(get(), get()) } bind EnterpriseForcedSettingsChecker::class
  // Named, so that its FusAssistantProvider binding does not replace the default provider.
  single(named("enterprise")) { EnterpriseFusAssistantProvider(get()) } bind FusAssistantProvider::class
  single { IDESMetricsImpl(get(), get(), get()) } bind IDESMetrics::class
  single { EnterpriseNotificationManager(get()) }

  // Caches in the enterprise data directory
  single<EnterpriseCacheManagerFactory> { EnterpriseCacheManagerFactoryImpl(get()) }
  // Built from the Path named enterpriseServices, a serializer for a list of ServiceV2, and an
  // empty list passed as the third argument to create. This cache and the next two are all bound
  // to EnterpriseCacheManager, so getAll<EnterpriseCacheManager>() yields all three.
  single {
    EnterpriseServiceCache(
      get<EnterpriseCacheManagerFactory>().create(get(named("enterpriseServices")), ListSerializer(ServiceV2.serializer()), emptyList())
    )
  } bind EnterpriseCacheManager::class
  single {
    EnterpriseAutoInstalledToolsCache(
      get<EnterpriseCacheManagerFactory>().create(get(named("autoInstalledToolsCache")), ListSerializer(AutoInstalledToolV2.serializer()), emptyList())
    )
  } bind EnterpriseCacheManager::class
  // Nothing cached yet: two empty tool filters, no feeds, from the enterprise server.
  single {
    // The type argument FeedFilter? is given explicitly because the serializer is the nullable
    // form, while the last argument is a non-null FeedFilter.
    EnterpriseFeedFilterProviderCache(
      get<EnterpriseCacheManagerFactory>().create<FeedFilter?>(
        get(named("feedFilterCache")), FeedFilter.serializer().nullable,
        FeedFilter(ToolFilter(emptyMap()), ToolFilter(emptyMap()), emptyList(), true)
      )
    )
  } bind EnterpriseCacheManager::class
  single { EnterpriseFeedFilterProvider(get(), get(), get(), get()) } bind FeedFilterProvider::class
  single { EnterpriseToolInstaller(get(), get(), get(), get()) }

  // VM options
  single { XmxNotLessThanVmOptionHandlingStrategy() } bind CustomVmOptionHandlingStrategy::class
  // getAll collects every CustomVmOptionHandlingStrategy in the container; the only one this
  // module registers is the Xmx strategy on the line above.
  single { EnterpriseVmOptionsPreprocessor(getAll<CustomVmOptionHandlingStrategy>()) }
  single { EnterprisePredefinedVmOptionsProvider(get()) }
  single { EnterpriseVmOptionsChangesCalculator(get(), get(), get()) }
  single { EnterpriseVmOptionsManager(get(), get()) }

  // Plugins
  single { EnterprisePluginDownloadUrlResolver() }
  single { EnterprisePluginETagFetcher(get()) }
  single { EnterprisePluginETagProvider(get(), get()) }
  single { EnterprisePluginInstaller(getAll(), get()) }
  single<EnterprisePluginInstallationManager> { EnterprisePluginInstallationManagerImpl(get(), get(), get(), getAll(), get()) }
  single { EnterprisePluginsBatchLoader(get(), get(), get(), get(), getAll(), get()) }
  single<EnterprisePluginChannelDetector> { EnterprisePluginChannelDetectorImpl(get(), get()) }
  single { EnterpriseRequiredPluginsManager(get(), get(), get(), get(), get(), get()) }
  single { EnterpriseDisabledPluginsChangesCalculator(getAll()) }
  single { EnterpriseDisabledPluginsManager(getAll()) }
  single { EnterprisePluginSubscriptionsPathResolver(get()) }
  single { EnterprisePluginSubscriptionsCleaner(get(), get()) }
  single { EnterprisePluginSubscriptionsImporter(get(), get(), get()) } bind ToolInstaller::class
  // Because this verifier is qualified by name, an unqualified get<IntelliJPluginVerifier>() never
  // returns it; only a lookup with named("enterprise") does.
  single<IntelliJPluginVerifier>(named("enterprise")) { EnterprisePluginVerifier(get(), get(), get()) }

  // Tool configuration, reconfiguration, restart
  single { VSCodeConfigurator(get(), get(), get(), get()) } bind ToolRefreshHandler::class
  single { EnterpriseToolConfigurationStepsFactory(get(), getAll(), get(), get(), get(), get()) }
  single { EnterpriseToolConfigurator(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) } bind ToolConfigurator::class
  single { EnterpriseToolsReconfigurator(get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
  single { EnterpriseResetSettingsHandler(get(), get(), get()) } bind ResetToolSettingsHandler::class
  // The three cleanup steps are built once, together with this single, and passed in list order:
  // disabled plugins, required plugins, then VM options. Any unqualified get<ToolReconfigurator>()
  // returns this instance.
  single<ToolReconfigurator> {
    EnterpriseCleanupToolConfigurator(
      listOf(
        EnterpriseDisabledPluginsCleanupStep(get()),
        EnterpriseRequiredPluginsCleanupStep(get(), get()),
        EnterpriseVmOptionsCleanupStep(get(), get()),
      )
    )
  }
  // Leaving enterprise mode strips the enterprise settings: the cleanup reconfigurator above.
  single(named("disableEnterpriseModeConfigurator")) { get<ToolReconfigurator>() }
  // Only the factory is shared. Each createToolTerminator call builds a new terminator and
  // resolves its four other dependencies at that moment, through the Koin scope captured by this
  // definition.
  single<EnterpriseToolTerminatorFactory> {
    // Each call builds a terminator around the given updates; the rest comes from the container.
    object : EnterpriseToolTerminatorFactory {
      override fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator =
        EnterpriseToolTerminator(get(), get(), get(), get(), updates)
    }
  }
  single { HttpUtilsConnector(get()) }
  single { EnterpriseIntelliJToolLoadedPluginsClient(get(), get(), get()) }
  single { EnterpriseRestartNotificationPayloadComposer(get()) }
  single { EnterpriseIntelliJToolRestartNotifier(get(), get(), get(), get()) }
  single { EnterpriseIntelliJToolRestarter(get(), get(), get()) }

  // Files in the enterprise data directory
  single(named("enterpriseDirectory")) { get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise") }
  // Each file path is a single and is computed once. Its name must match the named() lookups in
  // the cache and storage definitions above, or those definitions fail to resolve when built.
  single(named("autoInstalledToolsCache")) { get<Path>(named("enterpriseDirectory")) / "installed-tools.json" }
  single(named("feedFilterCache")) { get<Path>(named("enterpriseDirectory")) / "feed-filter-cache.json" }
  single(named("toolboxSettingsStorage")) { get<Path>(named("enterpriseDirectory")) / "toolbox-settings.json" }
  single(named("enterpriseServices")) { get<Path>(named("enterpriseDirectory")) / "services" }
  single(named("fleetInfo")) { get<Path>(named("enterpriseDirectory")) / "fleet-info" }
  // The editor takes the fleet-info path by its qualifier, since an unqualified Path lookup would
  // not select it.
  single { EnterpriseFleetInfoFileEditor(get(), get(named("fleetInfo"))) }
}

/**
 * createdAtStart makes Koin build these when it starts, not on first lookup, so they run without
 * anything requesting them.
 */
private val eagerEnterpriseModule = module(createdAtStart = true) {
  // Created when Koin starts, so every dependency listed here is resolved then, including lazy
  // singles such as the terminator factory. disableEnterpriseModeConfigurator receives the cleanup
  // reconfigurator through the named alias defined above. caches receives getAll() of that
  // parameter's type.
  single {
    EnterpriseOnAuthStateChangeSetup(
      applicationsRefresher = get(),
      configManager = get(),
      enterpriseAccountProvider = get(),
      enterpriseToolTerminatorFactory = get(),
      toolManager = get(),
      disableEnterpriseModeConfigurator = get(named("disableEnterpriseModeConfigurator")),
      caches = getAll(),
      enterprisePluginSubscriptionsCleaner = get(),
      enterpriseLicenseLimitStatusManager = get(),
      updateDialog = get(),
      scope = get(),
    )
  }
  // Also created at start; its getAll argument collects every instance bound to that parameter's
  // type at that moment.
  single { EnterpriseSettingsController(get(), get(), getAll(), get(), get()) }
  single { EnterpriseFleetInfoFileManager(get(), get(), get(), get()) }
}

/**
 * Koin resolves each get when a definition is built, not when a module is included, so a
 * definition in any of the three included modules can use one from another regardless of their
 * order here.
 */
val enterpriseModule = module {
  includes(enterpriseSerializersModule, lazyEnterpriseModule, eagerEnterpriseModule)
}
