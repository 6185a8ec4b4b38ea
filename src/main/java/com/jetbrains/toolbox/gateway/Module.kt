/*
 * Declares the Koin dependency-injection modules for the remote-development gateway: a core
 * module, the full gateway module, and a module that puts Dummy and local implementations under
 * the same interface types. Each definition is lazy, so a constructor runs only when something
 * first asks Koin for its type, and order inside a module does not matter. The private lambdas at
 * the end are definition bodies of shape (Scope, ParametersHolder) -> T, handed to single or
 * factory through the definition argument. Most gateway singletons share the one CoroutineScope
 * and DevEnvironmentManager resolved from the graph, and several types are bound more than once so
 * that getAll can collect them.
 */
package com.jetbrains.toolbox.gateway

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTrackerImpl
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.gateway.impl.CustomLaunchServiceImpl
import com.jetbrains.toolbox.gateway.impl.DialogServiceImpl
import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplaceProgressUtil
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocationImpl
import com.jetbrains.toolbox.gateway.ssh.SshOutputDumpImpl
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.gateway.ssh.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.gateway.ssh.openssh.SshConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.openssh.OpenSshFactory
import com.jetbrains.toolbox.opensshAskpass.AskpassServiceStarter
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectLauncher
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import com.jetbrains.toolbox.tools.toolsModule
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

val coreGatewayModule = module {
  // Bound as a secondary ProtocolHandler, so a getAll<ProtocolHandler>() sees this handler next to
  // the GatewayProtocolHandler bound in gatewayModule.
  single {
    GatewayEnableProtocolHandler(get())
  } bind ProtocolHandler::class

  // In the core module: the thin client's manager (jbClientModule) needs it with remote development off too.
  // Combines the Fleet and IDEA tool managers into one ToolCounterpartManager.
  single<ToolCounterpartManager> {
    // Both qualified managers must be defined in some loaded module; Koin throws on first
    // resolution of this singleton if either qualifier has no definition.
    val fleetToolCounterpartManager = get<ToolCounterpartManager>(named("fleetToolManager"))
    val ideaToolCounterpartManager = get<ToolCounterpartManager>(named("ideaToolManager"))
    ToolCounterpartManagerImpl(fleetToolCounterpartManager, ideaToolCounterpartManager)
  }
}

// A getter: the bindings use the factories declared further down, which a file-level initializer would see as null.
val gatewayModule get() = module {

  // One PluginManagerImpl instance serves both PluginManager and ApplicationsRefreshStep through
  // the binds list.
  single {
    val marketplaceFileSystem = MarketplaceProgressUtil()
    // Built here with a direct constructor call, so this fetcher is a separate instance from the
    // MarketplacePluginFetcher singleton registered just below.
    val marketplacePluginFetcher = MarketplacePluginFetcher(get(), get(), get(), get())
    // Each untyped get() takes its type from the matching constructor parameter, so changing a
    // parameter type of PluginManagerImpl changes what is looked up; the class loader is picked by
    // its "plugin-api-classloader" qualifier.
    PluginManagerImpl(get(), get(), get(), get(), get(), get(), get(named("plugin-api-classloader")), marketplacePluginFetcher, marketplaceFileSystem, get(), get(), get(), get(), get(), get())
  } binds arrayOf(PluginManager::class, ApplicationsRefreshStep::class)

  // singleOf resolves every constructor parameter of MarketplacePluginFetcher by type.
  singleOf(::MarketplacePluginFetcher)

  single<DevEnvironmentManager> { DevEnvironmentManagerImpl(get(), get()) }

  // Qualified so this Path does not collide with other Path definitions such as the "log-dir" one
  // used by the log archive collector.
  single<Path>(named("pluginDataDirectory")) { StandardPaths.pluginDataPath }
  // Must ask for the same qualifier as above; an unqualified get<Path>() would not find this
  // definition.
  single<PluginDataDirectoryProvider> { PluginDataDirectoryProviderImpl(get(), get(named("pluginDataDirectory"))) }

  single<ClientConnectionTracker> { ClientConnectionTrackerImpl(get(), get(), get()) }

  single<PluginsSettingsProvider> { PluginsSettingsProviderImpl(get(), get()) }

  single<PluginSecretStoreProvider> { PluginSecretStoreProviderImpl(get()) }

  single<DialogService> { DialogServiceImpl(get(), get(), get()) }

  single<CustomLaunchService> { CustomLaunchServiceImpl() }

  // The bindings below join those of the module's other versions (ModuleKt.2.kt lists them all,
  // Module.2.kt and Module.3.kt have the constructor calls that match the classes).
  includes(toolsModule)
  // Qualifier of the remote-development variants of project services.
  val remote = named("remote")

  // getAll() fills list parameters with every definition bound to the element type; the explicit
  // type arguments pin the SSH services rather than relying on inference.
  single<JavaPluginApiWrapperFactory> {
    JavaPluginApiWrapperFactory(get(), get(), get(), get(), get(), get(), get(), getAll(), get<SshPasswordStore>(),
      get<SshConnectionService>(), getAll(), get(), get(), get(), get(), get(), get(), get<SshDiagnosticInfoCollectorFactory>())
  }
  // The path-like qualifier keeps this handler apart from ClientConnectionHandler, while the
  // StationServiceRequestHandler binding lets both be collected by that type.
  single(named("/remoteDev/collectLogs")) { LogCollectionStationService(get<RemoteDevLogArchiveCollector>(), get()) } bind StationServiceRequestHandler::class
  single { GatewayProtocolHandler(get(), get(), get(), get(), get()) } bind ProtocolHandler::class
  single { HostConnectionMethods(get(), get(), get(), get(), get(), get(), get(), get(), get<SettingsManager>(), get<CoroutineScope>()) }
  // The I18nManager state is read once, when this singleton is first created, and the remote log
  // collector is picked by its "remoteLogCollector" qualifier.
  single<RawInterfacesFactory> {
    RawInterfacesFactoryImpl(get<HostConnectionMethods>(), get<AvailableToolProvider>(), get<FleetProtocolHandler>(), get<ToolCounterpartManager>(),
      get<ToolLogCollector>(named("remoteLogCollector")), get<I18nManager>().state, get<RemoteToolboxConfigurationManager>(),
      get<ToolToConnectionAssociationManager>(), get<RemoteDevLogArchiveCollector>(), get<Keychain>(), get<CoroutineScope>(), get<ImageManager>())
  }
  single { GatewayDialogHandlerImpl() } bind GatewayUiDialogsHandler::class
  single<EnvironmentVisibilityManager> { EnvironmentVisibilityManagerImpl(get<DevEnvironmentManager>()) }
  // SSH chain: the password store sits on the Keychain, the authentication manager uses it with
  // DialogManager, and the askpass handler and the OpenSSH service both use that manager.
  single { SshPasswordStore(get<Keychain>()) }
  single { SshAuthenticationManager(get<DialogManager>(), get<SshPasswordStore>(), get<CoroutineScope>()) }
  single { GatewayAskpassHandler(get<SshAuthenticationManager>()) }
  single { SshConnectionInfoPreprocessor(get<FileSystem>()) }
  single {
    // getOrNull passes null instead of throwing when no SshOutputDumpImpl definition can be found;
    // in this module one is declared further down.
    OpenSshConnectionServiceImpl(get<SshExecutableLocation>(), get<SshAuthenticationManager>(), get<DialogManager>(), get<OpenSshFactory>(),
      get<AskpassServiceStarter>(), get<GatewayAskpassHandler>(), get<SshConnectionInfoPreprocessor>(), get<FileSystem>(),
      getOrNull<SshOutputDumpImpl>(), get<CoroutineScope>())
  } bind SshConnectionService::class
  // The secondary bindings make these remote services visible under the generic project interfaces
  // that project code looks up.
  single { RemoteProjectLauncher(get<DevEnvironmentManager>(), get<UrlHandler>(), get<CustomLaunchService>()) } bind ProjectLauncher::class
  single { RemoteProjectDetector(get<RemoteProjectSource>()) } bind ProjectDetector::class
  // ProjectModelUpdater is bound by three definitions here, so getAll<ProjectModelUpdater>()
  // yields all of them.
  single { RemoteToolLaunchMethodUpdater(get<RemoteProjectSource>(), get<CoroutineScope>()) } bind ProjectModelUpdater::class
  single { CustomToolLaunchMethodUpdater(get<CachedRemoteProjectSource>(), get<CustomLaunchService>(), get<CoroutineScope>()) } bind ProjectModelUpdater::class
  // Uses the cached project source and the ToolHintParser singleton declared further down.
  single(definition = remoteProjectLaunchMethodUpdater) bind ProjectModelUpdater::class
  single(definition = remoteProjectCache)
  // RemoteProjectSource becomes one RemoteProjectListUpdateListener; the CachedRemoteProjectSource
  // definition below is registered under that type as well.
  single(definition = remoteProjectSource) bind RemoteProjectListUpdateListener::class
  single(definition = remoteProjectStatusAggregator) bind RemoteProjectStatusAggregator::class
  single(definition = remoteToolStateAggregator) bind ToolStateAggregator::class
  // The lambda returns its instance typed as RemoteProjectListUpdateListener; binding
  // CachedRemoteProjectSource lets the custom launch updater and the cached launch method updater
  // get this same instance.
  single(definition = remoteProjectListUpdateListener) binds arrayOf(ProjectDetector::class, CachedRemoteProjectSource::class)
  // factory under the "remote" qualifier: every request builds a new ProjectManager view and needs
  // a DevEnvironmentId passed with parametersOf.
  factory(remote, projectManager)
  // Also a factory needing a DevEnvironmentId parameter, so each environment gets its own log
  // collector.
  factory(remote, projectLogCollector)
  single(definition = remoteDevLogArchiveCollector)
  // The concrete agent provider lives under the "defaultAgentProvider" qualifier.
  single(named("defaultAgentProvider"), definition = agentDistributionProvider)
  // Re-exposes that same qualified instance under the unqualified AgentDistributionProvider type,
  // so both lookups return one object.
  single(definition = defaultAgentDistributionProvider)
  // Collects every RemoteToolboxConfigurationProvider binding, which includes the three providers
  // declared next.
  single { RemoteToolboxConfigurationManager(getAll<RemoteToolboxConfigurationProvider>()) }
  single { JBAccountConfigurationProvider(get()) } bind RemoteToolboxConfigurationProvider::class
  single { RemoteProxyPasswordConfigurationProvider(get()) } bind RemoteToolboxConfigurationProvider::class
  single { RemoteEventHandler(get(), get(), get()) } bind RemoteToolboxConfigurationProvider::class
  single { ToolToConnectionAssociationManager() }
  single<DevEnvironmentActionProvider> { DefaultDevEnvironmentActionProvider(get(), get()) }
  single(named("/remoteDev/clientConnection")) {
    ClientConnectionHandler(get(), get(), get(), get(), get(), get(), get())
  } bind StationServiceRequestHandler::class
  single { IntellijSshConfigImporter(get()) }
  single { IntellijSshConfigManager(get(), get()) }
  single { JbrDistributionProvider(get()) }
  single {
    // The lambda resolves the remote ProjectManager factory on each call, so every
    // DevEnvironmentId yields a fresh view filtered to that environment.
    IdeConnectionRequestHandler(get(), get(), { devEnvironmentId: DevEnvironmentId ->
      get<ProjectManager>(remote) { parametersOf(devEnvironmentId) }
    }, get(), get())
  }
  single<SshExecutableLocation> { SshExecutableLocationImpl(get(), get()) }
  single<ToolHintParser> { ToolHintParserImpl() }
  single { SshOutputDumpImpl(get(), get(), get(), get()) }
  // Shares the SshOutputDumpImpl singleton that the OpenSSH connection service also receives.
  single { SshDiagnosticInfoCollectorFactory(get<SshOutputDumpImpl>(), get()) }
}

// Registers the dummy and local singletons for the gateway services.
val dummyGatewayModule = module {
    single<PluginManager> { DummyPluginManager() }
    single<DevEnvironmentManager> { DummyDevEnvironmentManager() }
    single<EnvironmentVisibilityManager> { DummyEnvironmentVisibilityManager() }
    single<RemoteDevLogArchiveCollector> { DummyRemoteDevLogArchiveCollector() }

    single<RemoteProjectStatusAggregator> { DummyRemoteProjectStatusAggregator() }
    // Without remote development, tool state comes only from the local tool state manager.
    single<ToolStateAggregator> { LocalToolStateAggregator(get<LocalToolStateManager>()) }
}

/**
 * Definition bodies ignore their ParametersHolder and resolve everything from the scope when the
 * singleton is first created.
 */
private val remoteProjectLaunchMethodUpdater = { scope: Scope, _: ParametersHolder ->

  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val cachedRemoteProjectSource = scope.get<CachedRemoteProjectSource>()
  val remoteLauncherLaunchHelper = scope.get<ToolHintParser>()
  val cs = scope.get<CoroutineScope>()
  CachedRemoteProjectLaunchMethodUpdater(remoteProjectEnvironmentManager, cachedRemoteProjectSource, remoteLauncherLaunchHelper, cs)

}

/**
 * The cache file sits under the Toolbox cache directory: a cache location of
 * /home/u/.cache/Toolbox gives /home/u/.cache/Toolbox/remote_projects.json.
 */
private val remoteProjectCache = { scope: Scope, _: ParametersHolder ->
  val wellKnownPaths: WellKnownPaths = scope.get()
  val cachePath = wellKnownPaths.toolboxCacheLocation / "remote_projects.json"
  val fileSystem = scope.get<FileSystem>()
  RemoteProjectCache(cachePath, fileSystem)
}

/**
 * The source reads environments from the DevEnvironmentManager and keeps them in the JSON-backed
 * RemoteProjectCache singleton.
 */
private val remoteProjectSource = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val cache = scope.get<RemoteProjectCache>()
  val cs = scope.get<CoroutineScope>()
  RemoteProjectSource(remoteProjectEnvironmentManager, cache, cs)
}

/**
 * Joins environment data with the ToolProcessManager, running work on the shared CoroutineScope.
 */
private val remoteProjectStatusAggregator = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val toolProcessManager = scope.get<ToolProcessManager>()
  val cs = scope.get<CoroutineScope>()
  RemoteProjectStatusAggregatorImpl(remoteProjectEnvironmentManager, toolProcessManager, cs)
}

/**
 * The LocalToolStateManager singleton is handed over typed as the ToolStateManager interface.
 */
private val remoteToolStateAggregator = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  val toolStateManager: ToolStateManager = scope.get<LocalToolStateManager>()
  val cs = scope.get<CoroutineScope>()
  RemoteToolStateAggregator(remoteProjectEnvironmentManager, toolStateManager, cs)
}

/**
 * The cast makes RemoteProjectListUpdateListener the primary type of this definition; its other
 * types come from the binds list where it is registered.
 */
private val remoteProjectListUpdateListener = { scope: Scope, _: ParametersHolder ->
  val remoteProjectEnvironmentManager = scope.get<DevEnvironmentManager>()
  CachedRemoteProjectSource(remoteProjectEnvironmentManager, scope.get<CoroutineScope>()) as RemoteProjectListUpdateListener
}

/**
 * Requires a DevEnvironmentId as the first parameter; p.get throws if the caller passes none.
 */
private val projectManager = { scope: Scope, p: ParametersHolder ->
  val id = p.get<DevEnvironmentId>()
  val environmentId = id.toProjectEnvironmentId()
  val projectManager = scope.get<ProjectManager>()
  // Keeps only the remote projects that belong to the given environment
  projectManager.filteredBy { project: Project ->
    project is RemoteProject && project.environmentId == environmentId
  }
}

/**
 * The DevEnvironmentId comes from the caller's parameters, and the rest come from the scope.
 */
private val projectLogCollector = { scope: Scope, p: ParametersHolder ->
  RemoteProjectLogCollector(p.get<DevEnvironmentId>(),
    scope.get<ProjectManager>(),
    scope.get<RemoteDevLogArchiveCollector>(),
    scope.get<CoroutineScope>()) as ProjectLogCollector
}

/**
 * Returns the qualified instance, not a new one, so both bindings share a single provider.
 */
private val defaultAgentDistributionProvider = { scope: Scope, _: ParametersHolder ->
  scope.get<AgentDistributionProvider>(named("defaultAgentProvider"))
}

/**
 * Needs the "log-dir" Path and "log-prefix" String definitions, both looked up by qualifier.
 */
private val remoteDevLogArchiveCollector = { scope: Scope, _: ParametersHolder ->
  RemoteDevLogArchiveCollectorImpl(
    scope.get<FileSystem>(),
    scope.get<ToolCounterpartManager>(),
    scope.get<ToolLogCollector>(named("remoteLogCollector")),
    scope.get<DevEnvironmentManager>(),
    scope.get<OSIntegrationManager>(),
    scope.get<Path>(named("log-dir")),
    scope.get<String>(named("log-prefix")),
    scope.get<FileUtils>()
  ) as RemoteDevLogArchiveCollector
}

/**
 * Build.isSNAPSHOT() is checked once, when the singleton is created, so the choice holds for the
 * life of the Koin container; both branches share the JbrDistributionProvider singleton.
 */
private val agentDistributionProvider = { scope: Scope, _: ParametersHolder ->
  val provider: AgentDistributionProvider = if (Build.isSNAPSHOT()) {
    // Snapshot builds take the agent from the local file system.
    LocalSnapshotToolboxAgentDistributionProvider(scope.get<JbrDistributionProvider>(),
      scope.get<FileSystem>())
  }
  else {
    // Other builds download the agent through the DownloadManager and report through the
    // SnackbarManager.
    DownloadableToolboxAgentDistributionProvider(
      scope.get<DownloadManager>(),
      scope.get<SnackbarManager>(),
      jbrDistributionProvider = scope.get<JbrDistributionProvider>()
    )
  }
  provider
}
