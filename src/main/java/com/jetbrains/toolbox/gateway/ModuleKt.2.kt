/*
 * Registers the remote-development services of the application in a Koin module, on top of the
 * definitions pulled in from toolsModule. Each service has a private definition value of type
 * Function2<Scope, ParametersHolder, T>. The value ignores its parameters and calls a Scope
 * extension, which builds the object and takes its constructor arguments from the same container
 * with get(). Most entries are lazy singletons, so an object and its whole dependency chain are
 * built on the first lookup and reused after that. The remote ProjectManager and
 * ProjectLogCollector are factories instead, built anew on every lookup. Secondary bindings let
 * several singletons answer lookups by shared interfaces such as ProjectModelUpdater,
 * RemoteToolboxConfigurationProvider and StationServiceRequestHandler.
 */
package com.jetbrains.toolbox.gateway

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.ssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.ssh.SshDiagnosticInfoCollectorFactory
import com.jetbrains.toolbox.gateway.ssh.SshExecutableLocation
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
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectLauncher
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.ProjectModelUpdater
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.toolsModule
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Every definition value below has this shape: the scope arrives as the first argument and the
 * ParametersHolder is dropped, so values passed with parametersOf at lookup time never reach the
 * constructor; the work is delegated to the matching create function.
 */
private val toolCounterpartManagerDefinition:
        Function2<Scope, ParametersHolder, ToolCounterpartManager> = { scope, _ -> scope.createToolCounterpartManager() }

/**
 * Built with no arguments, so this instance depends on nothing else in the container.
 */
private fun Scope.createToolCounterpartManager(): ToolCounterpartManager =
    ToolCounterpartManagerImpl()

private val pluginManagerDefinition:
        Function2<Scope, ParametersHolder, PluginManager> = { scope, _ -> scope.createPluginManager() }

/**
 * The one constructor argument is resolved by the inferred parameter type; if no definition for
 * that type can be reached from this scope, Koin throws when the PluginManager singleton is first
 * requested.
 */
private fun Scope.createPluginManager(): PluginManager =
    PluginManager(get())

private val marketplacePluginFetcherDefinition:
        Function2<Scope, ParametersHolder, MarketplacePluginFetcher> = { scope, _ -> scope.createMarketplacePluginFetcher() }

/**
 * The logger is looked up under the "pluginHandling" qualifier rather than by type alone, so it
 * must be registered under exactly that name; the other three arguments are inferred from the
 * constructor's parameter types.
 */
private fun Scope.createMarketplacePluginFetcher(): MarketplacePluginFetcher =
    MarketplacePluginFetcherImpl(
        get<Logger>(named("pluginHandling")),
        get(),
        get(),
        get()
    )

private val devEnvironmentManagerDefinition:
        Function2<Scope, ParametersHolder, DevEnvironmentManager> = { scope, _ -> scope.createDevEnvironmentManager() }

/**
 * Uses the logger registered under the "remote" qualifier; named() builds a string qualifier that
 * compares by value, so this matches the remote val declared inside gatewayModule.
 */
private fun Scope.createDevEnvironmentManager(): DevEnvironmentManager =
    DevEnvironmentManagerImpl(get<Logger>(named("remote")), get(), get(), get())

private val pluginDataDirectoryProviderDefinition:
        Function2<Scope, ParametersHolder, PluginDataDirectoryProvider> = { scope, _ -> scope.createPluginDataDirectoryProvider() }

private fun Scope.createPluginDataDirectoryProvider(): PluginDataDirectoryProvider {
    // The directory is resolved when the definition runs, which happens once because the provider
    // is a singleton.
    val tmpDir = getTmpDirectory()
    return PluginDataDirectoryProvider(tmpDir)
}

private val pluginsSettingsProviderDefinition:
        Function2<Scope, ParametersHolder, PluginsSettingsProvider> = { scope, _ -> scope.createPluginsSettingsProvider() }

private fun Scope.createPluginsSettingsProvider(): PluginsSettingsProvider =
    PluginsSettingsProvider(get())

private val pluginSecretStoreProviderDefinition:
        Function2<Scope, ParametersHolder, PluginSecretStoreProvider> = { scope, _ -> scope.createPluginSecretStoreProvider() }

private fun Scope.createPluginSecretStoreProvider(): PluginSecretStoreProvider =
    PluginSecretStoreProvider(get())

private val dialogServiceDefinition:
        Function2<Scope, ParametersHolder, DialogService> = { scope, _ -> scope.createDialogService() }

/**
 * Both arguments are resolved by type when the dialog service singleton is first requested.
 */
private fun Scope.createDialogService(): DialogService =
    DialogServiceImpl(get(), get())

private val customLaunchServiceDefinition:
        Function2<Scope, ParametersHolder, CustomLaunchService> = { scope, _ -> scope.createCustomLaunchService() }

private fun Scope.createCustomLaunchService(): CustomLaunchService =
    CustomLaunchService()

private val javaPluginApiWrapperFactoryDefinition:
        Function2<Scope, ParametersHolder, JavaPluginApiWrapperFactory> = { scope, _ -> scope.createJavaPluginApiWrapperFactory() }

private fun Scope.createJavaPluginApiWrapperFactory(): JavaPluginApiWrapperFactory =
    JavaPluginApiWrapperFactory()

private val logCollectionStationServiceDefinition:
        Function2<Scope, ParametersHolder, LogCollectionStationService> = { scope, _ -> scope.createLogCollectionStationService() }

/**
 * Constructed only when first looked up, either by its qualifier or through its
 * StationServiceRequestHandler binding in gatewayModule.
 */
private fun Scope.createLogCollectionStationService(): LogCollectionStationService =
    LogCollectionStationService(get())

private val gatewayProtocolHandlerDefinition:
        Function2<Scope, ParametersHolder, GatewayProtocolHandler> = { scope, _ -> scope.createGatewayProtocolHandler() }

private fun Scope.createGatewayProtocolHandler(): GatewayProtocolHandler {
    // HostConnectionMethods and ToolCounterpartManager are fetched into locals first, so their
    // singletons are built before the remaining arguments are resolved. For HostConnectionMethods
    // that includes its long chain of SSH and dialog services.
    val cachedHostConnectionMethods = get<HostConnectionMethods>()
    val cachedToolCounterpartManager = get<ToolCounterpartManager>()
    // The final true is passed through unchanged; the other dependencies are singletons, so this
    // handler sees the same EnvironmentVisibilityManager and PluginSecretStoreProvider instances
    // as the rest of the module.
    return GatewayProtocolHandler(
        cachedHostConnectionMethods,
        cachedToolCounterpartManager,
        get<EnvironmentVisibilityManager>(),
        get(),
        get<PluginSecretStoreProvider>(),
        true
    )
}

private val clientConnectionTrackerDefinition:
        Function2<Scope, ParametersHolder, ClientConnectionTracker> = { scope, _ -> scope.createClientConnectionTracker() }

/**
 * The tracker is a singleton, so HostConnectionMethods and ClientConnectionHandler, which both
 * request ClientConnectionTracker, receive the same instance.
 */
private fun Scope.createClientConnectionTracker(): ClientConnectionTracker =
    ClientConnectionTrackerImpl(get())

private val hostConnectionMethodsDefinition:
        Function2<Scope, ParametersHolder, HostConnectionMethods> = { scope, _ -> scope.createHostConnectionMethods() }

private fun Scope.createHostConnectionMethods(): HostConnectionMethods {
    // GatewayDialogHandlerImpl is requested by its concrete class. This works because
    // gatewayModule registers it with that class as the primary type and GatewayUiDialogsHandler
    // only as a secondary binding.
    val cachedGatewayDialogHandlerImpl = get<GatewayDialogHandlerImpl>()
    val cachedRawInterfacesFactory = get<RawInterfacesFactory>()
    val cachedCustomLaunchService = get<CustomLaunchService>()
    val cachedClientConnectionTracker = get<ClientConnectionTracker>()
    val cachedEnvironmentVisibilityManager = get<EnvironmentVisibilityManager>()
    // In this module no entry has SshConnectionService as its primary type. The lookup succeeds
    // through the secondary binding on the OpenSshConnectionServiceImpl singleton, so it also
    // pulls in the preprocessor, askpass handler, output dump and diagnostics factory.
    val cachedSshConnectionService = get<SshConnectionService>()
    // Arguments are positional: the temporary directory is third, between the raw interfaces
    // factory and the custom launch service, and three type-inferred dependencies come just before
    // the SSH service.
    return HostConnectionMethods(
        cachedGatewayDialogHandlerImpl,
        cachedRawInterfacesFactory,
        getTmpDirectory(),
        cachedCustomLaunchService,
        cachedClientConnectionTracker,
        cachedEnvironmentVisibilityManager,
        get(),
        get(),
        get(),
        cachedSshConnectionService
    )
}

private val rawInterfacesFactoryDefinition:
        Function2<Scope, ParametersHolder, RawInterfacesFactory> = { scope, _ -> scope.createRawInterfacesFactory() }

private fun Scope.createRawInterfacesFactory(): RawInterfacesFactory =
    RawInterfacesFactory()

private val gatewayDialogHandlerDefinition:
        Function2<Scope, ParametersHolder, GatewayDialogHandlerImpl> = { scope, _ -> scope.createGatewayDialogHandler() }

private fun Scope.createGatewayDialogHandler(): GatewayDialogHandlerImpl =
    GatewayDialogHandlerImpl()

private val environmentVisibilityManagerDefinition:
        Function2<Scope, ParametersHolder, EnvironmentVisibilityManager> = { scope, _ -> scope.createEnvironmentVisibilityManager() }

/**
 * The visibility manager is a singleton, so the protocol handler, host connection methods, project
 * launcher and all three launch method updaters, each of which requests it by type, share one
 * instance.
 */
private fun Scope.createEnvironmentVisibilityManager(): EnvironmentVisibilityManager =
    EnvironmentVisibilityManager(get())

private val sshPasswordStoreDefinition:
        Function2<Scope, ParametersHolder, SshPasswordStore> = { scope, _ -> scope.createSshPasswordStore() }

private fun Scope.createSshPasswordStore(): SshPasswordStore =
    SshPasswordStore(get())

private val sshAuthenticationManagerDefinition:
        Function2<Scope, ParametersHolder, SshAuthenticationManager> = { scope, _ -> scope.createSshAuthenticationManager() }

/**
 * Both arguments come from the container by type.
 */
private fun Scope.createSshAuthenticationManager(): SshAuthenticationManager =
    SshAuthenticationManager(
        get(),
        get()
    )

private val gatewayAskpassHandlerDefinition:
        Function2<Scope, ParametersHolder, GatewayAskpassHandler> = { scope, _ -> scope.createGatewayAskpassHandler() }

private fun Scope.createGatewayAskpassHandler(): GatewayAskpassHandler {
    // The handler also requests SshAuthenticationManager, so building it builds that manager; the
    // handler itself is built no later than the OpenSSH connection service, which asks for it.
    val tmpDirectory = getTmpDirectory()
    return GatewayAskpassHandler(
        tmpDirectory,
        get(),
        get(),
        get<SshAuthenticationManager>(),
        get(),
        get()
    )
}

private val sshConnectionInfoPreprocessorDefinition:
        Function2<Scope, ParametersHolder, SshConnectionInfoPreprocessor> = { scope, _ -> scope.createSshConnectionInfoPreprocessor() }

/**
 * The executable location is a singleton, so this preprocessor and the OpenSSH connection service
 * receive the same SshExecutableLocation instance.
 */
private fun Scope.createSshConnectionInfoPreprocessor(): SshConnectionInfoPreprocessor =
    SshConnectionInfoPreprocessor(get<SshExecutableLocation>())

private val openSshConnectionServiceDefinition:
        Function2<Scope, ParametersHolder, OpenSshConnectionServiceImpl> = { scope, _ -> scope.createOpenSshConnectionService() }

private fun Scope.createOpenSshConnectionService(): OpenSshConnectionServiceImpl {
    // All five arguments are single definitions, so this service shares its SshOutputDumpImpl with
    // SshDiagnosticInfoCollectorFactory, which asks for the same concrete type.
    val cachedSshConnectionInfoPreprocessor = get<SshConnectionInfoPreprocessor>()
    val cachedSshExecutableLocation = get<SshExecutableLocation>()
    val cachedGatewayAskpassHandler = get<GatewayAskpassHandler>()
    return OpenSshConnectionServiceImpl(
        cachedSshConnectionInfoPreprocessor,
        get<SshOutputDumpImpl>(),
        cachedSshExecutableLocation,
        cachedGatewayAskpassHandler,
        get<SshDiagnosticInfoCollectorFactory>()
    )
}

private val remoteProjectLauncherDefinition:
        Function2<Scope, ParametersHolder, RemoteProjectLauncher> = { scope, _ -> scope.createRemoteProjectLauncher() }

/**
 * Also bound to ProjectLauncher, so lookups by that interface can resolve to this instance; the
 * temporary directory is the third of seven positional arguments.
 */
private fun Scope.createRemoteProjectLauncher(): RemoteProjectLauncher =
    RemoteProjectLauncher(
        get<EnvironmentVisibilityManager>(),
        get(),
        getTmpDirectory(),
        get(),
        get(),
        get(),
        get<ToolCounterpartManager>()
    )

private val remoteProjectDetectorDefinition:
        Function2<Scope, ParametersHolder, RemoteProjectDetector> = { scope, _ -> scope.createRemoteProjectDetector() }

/**
 * Both arguments are inferred by type; the detector is a singleton that all three launch method
 * updaters reuse.
 */
private fun Scope.createRemoteProjectDetector(): RemoteProjectDetector =
    RemoteProjectDetector(
        get(),
        get()
    )

private val remoteToolLaunchMethodUpdaterDefinition:
        Function2<Scope, ParametersHolder, RemoteToolLaunchMethodUpdater> = { scope, _ -> scope.createRemoteToolLaunchMethodUpdater() }

private fun Scope.createRemoteToolLaunchMethodUpdater(): RemoteToolLaunchMethodUpdater {
    // The detector passed here is the same instance that the custom and cached launch method
    // updaters receive.
    val cachedRemoteProjectDetector = get<RemoteProjectDetector>()
    return RemoteToolLaunchMethodUpdater(
        cachedRemoteProjectDetector,
        get<EnvironmentVisibilityManager>(),
        get()
    )
}

private val customToolLaunchMethodUpdaterDefinition:
        Function2<Scope, ParametersHolder, CustomToolLaunchMethodUpdater> = { scope, _ -> scope.createCustomToolLaunchMethodUpdater() }

/**
 * The CachedRemoteProjectSource lookup resolves through the secondary binding on the
 * RemoteProjectListUpdateListener singleton, which is registered near the end of gatewayModule.
 */
private fun Scope.createCustomToolLaunchMethodUpdater(): CustomToolLaunchMethodUpdater {
    val cachedRemoteProjectDetector = get<RemoteProjectDetector>()
    val cachedCachedRemoteProjectSource = get<CachedRemoteProjectSource>()
    val cachedCustomLaunchService = get<CustomLaunchService>()
    return CustomToolLaunchMethodUpdater(
        cachedRemoteProjectDetector,
        cachedCachedRemoteProjectSource,
        cachedCustomLaunchService,
        get<RawInterfacesFactory>(),
        get(),
        get<EnvironmentVisibilityManager>(),
        get()
    )
}

private val cachedRemoteProjectLaunchMethodUpdaterDefinition:
        Function2<Scope, ParametersHolder, CachedRemoteProjectLaunchMethodUpdater> = { scope, _ -> scope.createCachedRemoteProjectLaunchMethodUpdater() }

/**
 * The argument list matches createCustomToolLaunchMethodUpdater entry for entry, so both updaters
 * hold the same detector, cached source, launch service and raw interfaces factory instances.
 */
private fun Scope.createCachedRemoteProjectLaunchMethodUpdater(): CachedRemoteProjectLaunchMethodUpdater {
    val cachedRemoteProjectDetector = get<RemoteProjectDetector>()
    val cachedCachedRemoteProjectSource = get<CachedRemoteProjectSource>()
    val cachedCustomLaunchService = get<CustomLaunchService>()
    return CachedRemoteProjectLaunchMethodUpdater(
        cachedRemoteProjectDetector,
        cachedCachedRemoteProjectSource,
        cachedCustomLaunchService,
        get<RawInterfacesFactory>(),
        get(),
        get<EnvironmentVisibilityManager>(),
        get()
    )
}

private val remoteProjectCacheDefinition:
        Function2<Scope, ParametersHolder, RemoteProjectCache> = { scope, _ -> scope.createRemoteProjectCache() }

/**
 * The cache is built from the directory returned by getTmpDirectory and takes nothing else from
 * the container.
 */
private fun Scope.createRemoteProjectCache(): RemoteProjectCache =
    RemoteProjectCache(getTmpDirectory())

private val remoteProjectSourceDefinition:
        Function2<Scope, ParametersHolder, RemoteProjectSource> = { scope, _ -> scope.createRemoteProjectSource() }

/**
 * The first argument resolves to the RemoteProjectListUpdateListener singleton through that
 * singleton's CachedRemoteProjectSource binding.
 */
private fun Scope.createRemoteProjectSource(): RemoteProjectSource {
    val cachedCachedRemoteProjectSource = get<CachedRemoteProjectSource>()
    return RemoteProjectSource(
        cachedCachedRemoteProjectSource,
        get(),
        get()
    )
}

private val remoteProjectStatusAggregatorDefinition:
        Function2<Scope, ParametersHolder, RemoteProjectStatusAggregatorImpl> = { scope, _ -> scope.createRemoteProjectStatusAggregator() }

/**
 * Reads from both the cached project source and the RemoteProjectSource singleton, so building it
 * forces both to exist. It is registered under its implementation class and bound to
 * RemoteProjectStatusAggregator for lookups by interface.
 */
private fun Scope.createRemoteProjectStatusAggregator(): RemoteProjectStatusAggregatorImpl {
    val cachedCachedRemoteProjectSource = get<CachedRemoteProjectSource>()
    return RemoteProjectStatusAggregatorImpl(
        cachedCachedRemoteProjectSource,
        get<RemoteProjectSource>(),
        get()
    )
}

private val remoteToolStateAggregatorDefinition:
        Function2<Scope, ParametersHolder, RemoteToolStateAggregator> = { scope, _ -> scope.createRemoteToolStateAggregator() }

/**
 * Registered as ToolStateAggregator too; both arguments are inferred by type.
 */
private fun Scope.createRemoteToolStateAggregator(): RemoteToolStateAggregator =
    RemoteToolStateAggregator(
        get(),
        get()
    )

private val remoteProjectListUpdateListenerDefinition:
        Function2<Scope, ParametersHolder, RemoteProjectListUpdateListener> = { scope, _ -> scope.createRemoteProjectListUpdateListener() }

private fun Scope.createRemoteProjectListUpdateListener(): RemoteProjectListUpdateListener {
    // The cache is the first of five positional arguments and the temporary directory is the
    // fourth.
    val cachedRemoteProjectCache = get<RemoteProjectCache>()
    return RemoteProjectListUpdateListener(
        cachedRemoteProjectCache,
        get(),
        get(),
        getTmpDirectory(),
        get()
    )
}

private val remoteProjectManagerDefinition:
        Function2<Scope, ParametersHolder, ProjectManager> = { scope, _ -> scope.createRemoteProjectManager() }

/**
 * Used by a factory definition, so each lookup of ProjectManager with the remote qualifier returns
 * a new ProjectManagerImpl rather than a shared one.
 */
private fun Scope.createRemoteProjectManager(): ProjectManager =
    ProjectManagerImpl()

private val remoteProjectLogCollectorDefinition:
        Function2<Scope, ParametersHolder, ProjectLogCollector> = { scope, _ -> scope.createRemoteProjectLogCollector() }

/**
 * Also used by a factory, so every lookup under the remote qualifier builds a new
 * RemoteDevLogCollector.
 */
private fun Scope.createRemoteProjectLogCollector(): ProjectLogCollector =
    RemoteDevLogCollector(get())

private val remoteDevLogArchiveCollectorDefinition:
        Function2<Scope, ParametersHolder, RemoteDevLogArchiveCollector> = { scope, _ -> scope.createRemoteDevLogArchiveCollector() }

private fun Scope.createRemoteDevLogArchiveCollector(): RemoteDevLogArchiveCollector =
    RemoteDevLogArchiveCollector(get())

private val defaultAgentProviderDefinition:
        Function2<Scope, ParametersHolder, AgentDistributionProvider> = { scope, _ -> scope.createDefaultAgentProvider() }

/**
 * Returns the JbrDistributionProvider singleton instead of building one, so the
 * "defaultAgentProvider" entry and lookups of JbrDistributionProvider share one object.
 */
private fun Scope.createDefaultAgentProvider(): AgentDistributionProvider =
    get<JbrDistributionProvider>()

private val agentDistributionProviderDefinition:
        Function2<Scope, ParametersHolder, AgentDistributionProvider> = { scope, _ -> scope.createAgentDistributionProvider() }

/**
 * Builds a JbrDistributionProvider separate from the registered JbrDistributionProvider singleton.
 * As a result, the unqualified AgentDistributionProvider and the "defaultAgentProvider" one are
 * different instances.
 */
private fun Scope.createAgentDistributionProvider(): AgentDistributionProvider =
    JbrDistributionProvider(get())

private val remoteToolboxConfigurationManagerDefinition:
        Function2<Scope, ParametersHolder, RemoteToolboxConfigurationManager> = { scope, _ -> scope.createRemoteToolboxConfigurationManager() }

private fun Scope.createRemoteToolboxConfigurationManager(): RemoteToolboxConfigurationManager =
    RemoteToolboxConfigurationManager()

private val jbAccountConfigurationProviderDefinition:
        Function2<Scope, ParametersHolder, JBAccountConfigurationProvider> = { scope, _ -> scope.createJBAccountConfigurationProvider() }

/**
 * One of four singletons bound to RemoteToolboxConfigurationProvider in gatewayModule; it needs
 * nothing from the container.
 */
private fun Scope.createJBAccountConfigurationProvider(): JBAccountConfigurationProvider =
    JBAccountConfigurationProvider()

private val enterpriseAccountConfigurationProviderDefinition:
        Function2<Scope, ParametersHolder, EnterpriseAccountConfigurationProvider> = { scope, _ -> scope.createEnterpriseAccountConfigurationProvider() }

/**
 * All three dependencies are resolved by type when the provider is first requested.
 */
private fun Scope.createEnterpriseAccountConfigurationProvider(): EnterpriseAccountConfigurationProvider =
    EnterpriseAccountConfigurationProvider(
        get(),
        get(),
        get()
    )

private val remoteProxyPasswordConfigurationProviderDefinition:
        Function2<Scope, ParametersHolder, RemoteProxyPasswordConfigurationProvider> = { scope, _ -> scope.createRemoteProxyPasswordConfigurationProvider() }

private fun Scope.createRemoteProxyPasswordConfigurationProvider(): RemoteProxyPasswordConfigurationProvider =
    RemoteProxyPasswordConfigurationProvider()

private val remoteEventHandlerDefinition:
        Function2<Scope, ParametersHolder, RemoteEventHandler> = { scope, _ -> scope.createRemoteEventHandler() }

/**
 * Built without arguments, yet registered as a RemoteToolboxConfigurationProvider alongside the
 * two account providers and the proxy password provider.
 */
private fun Scope.createRemoteEventHandler(): RemoteEventHandler =
    RemoteEventHandler()

private val toolToConnectionAssociationManagerDefinition:
        Function2<Scope, ParametersHolder, ToolToConnectionAssociationManager> = { scope, _ -> scope.createToolToConnectionAssociationManager() }

private fun Scope.createToolToConnectionAssociationManager(): ToolToConnectionAssociationManager =
    ToolToConnectionAssociationManagerImpl()

private val devEnvironmentActionProviderDefinition:
        Function2<Scope, ParametersHolder, DevEnvironmentActionProvider> = { scope, _ -> scope.createDevEnvironmentActionProvider() }

/**
 * The logger comes directly from SLF4J, named after the implementation class, rather than from one
 * of the qualified Logger definitions in the container.
 */
private fun Scope.createDevEnvironmentActionProvider(): DevEnvironmentActionProvider =
    ThinClientDevEnvironmentActionProvider(LoggerFactory.getLogger(ThinClientDevEnvironmentActionProvider::class.java))

private val clientConnectionHandlerDefinition:
        Function2<Scope, ParametersHolder, ClientConnectionHandler> = { scope, _ -> scope.createClientConnectionHandler() }

/**
 * Both dependencies are singletons shared with the rest of the module: the tracker also feeds
 * HostConnectionMethods, and the cached project source is the RemoteProjectListUpdateListener
 * singleton.
 */
private fun Scope.createClientConnectionHandler(): ClientConnectionHandler =
    ClientConnectionHandler(
        get<CachedRemoteProjectSource>(),
        get<ClientConnectionTracker>()
    )

private val intellijSshConfigImporterDefinition:
        Function2<Scope, ParametersHolder, IntellijSshConfigImporter> = { scope, _ -> scope.createIntellijSshConfigImporter() }

private fun Scope.createIntellijSshConfigImporter(): IntellijSshConfigImporter =
    IntellijSshConfigImporter()

private val intellijSshConfigManagerDefinition:
        Function2<Scope, ParametersHolder, IntellijSshConfigManager> = { scope, _ -> scope.createIntellijSshConfigManager() }

/**
 * Like DevEnvironmentManager, it logs through the Logger registered under the "remote" qualifier.
 */
private fun Scope.createIntellijSshConfigManager(): IntellijSshConfigManager =
    IntellijSshConfigManager(get<Logger>(named("remote")))

private val jbrDistributionProviderDefinition:
        Function2<Scope, ParametersHolder, JbrDistributionProvider> = { scope, _ -> scope.createJbrDistributionProvider() }

/**
 * This instance is returned by lookups of JbrDistributionProvider and of the
 * "defaultAgentProvider" AgentDistributionProvider.
 */
private fun Scope.createJbrDistributionProvider(): JbrDistributionProvider =
    JbrDistributionProvider(get())

/**
 * The qualifier is a parameter, so the logger and ProjectManager lookups use whatever qualifier
 * gatewayModule passes in. Because ProjectManager under that qualifier is a factory, this
 * singleton keeps the one ProjectManagerImpl made when it is created.
 */
private fun Scope.createIdeConnectionRequestHandler(remote: Qualifier): IdeConnectionRequestHandler =
    IdeConnectionRequestHandler(
        get<Logger>(remote),
        get<ProjectManager>(remote),
        getTmpDirectory()
    )

private val sshExecutableLocationDefinition:
        Function2<Scope, ParametersHolder, SshExecutableLocation> = { scope, _ -> scope.createSshExecutableLocation() }

/**
 * Both arguments are inferred by type; the resulting singleton is shared by the connection-info
 * preprocessor and the OpenSSH connection service.
 */
private fun Scope.createSshExecutableLocation(): SshExecutableLocation =
    SshExecutableLocation(
        get(),
        get()
    )

/**
 * Unlike most definitions, this one builds the parser inside the lambda instead of calling a
 * create function; its three arguments are still resolved by type from the scope.
 */
private val toolHintParserDefinition:
        Function2<Scope, ParametersHolder, ToolHintParser> =
    { scope, _ ->
        ToolHintParser(
            scope.get(),
            scope.get(),
            scope.get()
        )
    }

private val sshOutputDumpDefinition:
        Function2<Scope, ParametersHolder, SshOutputDumpImpl> = { scope, _ -> scope.createSshOutputDump() }

private fun Scope.createSshOutputDump(): SshOutputDumpImpl {
    val tmpDirectory = getTmpDirectory()
    // The logger is created directly from SLF4J under the name "remote doctor", so its output
    // follows the logging configuration for that name rather than the container's qualified
    // loggers.
    val slf4jLogger =
        LoggerFactory.getLogger("remote doctor")
    // Singleton, so the OpenSSH connection service and the diagnostic collector factory share this
    // one dump instance.
    return SshOutputDumpImpl(slf4jLogger, tmpDirectory)
}

/**
 * Requests SshOutputDumpImpl by its concrete class, which is the primary type of its registration,
 * and resolves the first argument by type.
 */
private val sshDiagnosticInfoCollectorFactoryDefinition:
        Function2<Scope, ParametersHolder, SshDiagnosticInfoCollectorFactory> =
    { scope, _ ->
        SshDiagnosticInfoCollectorFactory(
            scope.get(),
            scope.get<SshOutputDumpImpl>()
        )
    }

/**
 * Nothing here is created when the module loads, because every single passes createdAtStart =
 * false. Construction errors, such as an unresolvable dependency, therefore appear only at the
 * first lookup of an affected type.
 */
val gatewayModule: Module = module {
    // Adds toolsModule's definitions, so the by-type lookups in this module can be satisfied by
    // entries declared there.
    includes(toolsModule)
    // Qualifier of the remote-development variants of project services.
    val remote = named("remote")
    // The positional arguments are the qualifier (null for none) and the createdAtStart flag,
    // followed by the definition.
    single<ToolCounterpartManager>(null, false, toolCounterpartManagerDefinition)
    // binds adds lookups by each listed class, so a request for ApplicationsRefreshStep can
    // resolve to this PluginManager instance.
    single<PluginManager>(null, false, pluginManagerDefinition).binds(
        arrayOf(
            PluginManager::class, ApplicationsRefreshStep::class
        )
    )
    single<MarketplacePluginFetcher>(null, false, marketplacePluginFetcherDefinition)
    single<DevEnvironmentManager>(null, false, devEnvironmentManagerDefinition)
    single<PluginDataDirectoryProvider>(null, false, pluginDataDirectoryProviderDefinition)
    single<PluginsSettingsProvider>(null, false, pluginsSettingsProviderDefinition)
    single<PluginSecretStoreProvider>(null, false, pluginSecretStoreProviderDefinition)
    single<DialogService>(null, false, dialogServiceDefinition)
    single<CustomLaunchService>(null, false, customLaunchServiceDefinition)
    single<JavaPluginApiWrapperFactory>(null, false, javaPluginApiWrapperFactoryDefinition)
    // The path-style qualifier separates this handler from the other StationServiceRequestHandler,
    // which is registered under "/remoteDev/clientConnection"; both are also reachable through
    // that interface.
    single<LogCollectionStationService>(named("/remoteDev/collectLogs"), false, logCollectionStationServiceDefinition)
        .bind(StationServiceRequestHandler::class)
    // Also bound to ProtocolHandler, so the handler can be found by that general type.
    single<GatewayProtocolHandler>(null, false, gatewayProtocolHandlerDefinition)
        .bind(ProtocolHandler::class)
    single<ClientConnectionTracker>(null, false, clientConnectionTrackerDefinition)
    single<HostConnectionMethods>(null, false, hostConnectionMethodsDefinition)
    single<RawInterfacesFactory>(null, false, rawInterfacesFactoryDefinition)
    // Registered under the concrete class, which is what HostConnectionMethods requests, plus the
    // GatewayUiDialogsHandler interface.
    single<GatewayDialogHandlerImpl>(null, false, gatewayDialogHandlerDefinition)
        .bind(GatewayUiDialogsHandler::class)
    single<EnvironmentVisibilityManager>(null, false, environmentVisibilityManagerDefinition)
    single<SshPasswordStore>(null, false, sshPasswordStoreDefinition)
    single<SshAuthenticationManager>(null, false, sshAuthenticationManagerDefinition)
    single<GatewayAskpassHandler>(null, false, gatewayAskpassHandlerDefinition)
    single<SshConnectionInfoPreprocessor>(null, false, sshConnectionInfoPreprocessorDefinition)
    // The primary type is the implementation class; HostConnectionMethods reaches this service
    // through the SshConnectionService binding.
    single<OpenSshConnectionServiceImpl>(null, false, openSshConnectionServiceDefinition)
        .bind(SshConnectionService::class)
    single<RemoteProjectLauncher>(null, false, remoteProjectLauncherDefinition)
        .bind(ProjectLauncher::class)
    single<RemoteProjectDetector>(null, false, remoteProjectDetectorDefinition)
        .bind(ProjectDetector::class)
    // Three updaters share the ProjectModelUpdater binding, so code that collects every instance
    // of that type, for example with getAll, receives each of them.
    single<RemoteToolLaunchMethodUpdater>(null, false, remoteToolLaunchMethodUpdaterDefinition)
        .bind(ProjectModelUpdater::class)
    single<CustomToolLaunchMethodUpdater>(null, false, customToolLaunchMethodUpdaterDefinition)
        .bind(ProjectModelUpdater::class)
    single<CachedRemoteProjectLaunchMethodUpdater>(null, false, cachedRemoteProjectLaunchMethodUpdaterDefinition)
        .bind(ProjectModelUpdater::class)
    single<RemoteProjectCache>(null, false, remoteProjectCacheDefinition)
    single<RemoteProjectSource>(null, false, remoteProjectSourceDefinition)
        .bind(RemoteProjectListUpdateListener::class)
    single<RemoteProjectStatusAggregatorImpl>(null, false, remoteProjectStatusAggregatorDefinition)
        .bind(RemoteProjectStatusAggregator::class)
    single<RemoteToolStateAggregator>(null, false, remoteToolStateAggregatorDefinition)
        .bind(ToolStateAggregator::class)
    // The CachedRemoteProjectSource binding on this entry is what the updaters, the project
    // source, the status aggregator and the client connection handler receive when they ask for
    // that type.
    single<RemoteProjectListUpdateListener>(null, false, remoteProjectListUpdateListenerDefinition).binds(
        arrayOf(
            ProjectDetector::class,
            RemoteProjectListUpdateListener::class,
            CachedRemoteProjectSource::class
        )
    )
    // factory takes only a qualifier and a definition; each get with the remote qualifier runs the
    // definition again.
    factory<ProjectManager>(remote, remoteProjectManagerDefinition)
    factory<ProjectLogCollector>(remote, remoteProjectLogCollectorDefinition)
    single<RemoteDevLogArchiveCollector>(null, false, remoteDevLogArchiveCollectorDefinition)
    // Two AgentDistributionProvider entries can coexist because this one carries the
    // "defaultAgentProvider" qualifier; a lookup with no qualifier gets the next entry.
    single<AgentDistributionProvider>(named("defaultAgentProvider"), false, defaultAgentProviderDefinition)
    single<AgentDistributionProvider>(null, false, agentDistributionProviderDefinition)
    single<RemoteToolboxConfigurationManager>(null, false, remoteToolboxConfigurationManagerDefinition)
    // Four singletons are bound to RemoteToolboxConfigurationProvider, and a lookup of all
    // providers of that type sees each of them.
    single<JBAccountConfigurationProvider>(null, false, jbAccountConfigurationProviderDefinition)
        .bind(RemoteToolboxConfigurationProvider::class)
    single<EnterpriseAccountConfigurationProvider>(null, false, enterpriseAccountConfigurationProviderDefinition)
        .bind(RemoteToolboxConfigurationProvider::class)
    single<RemoteProxyPasswordConfigurationProvider>(null, false, remoteProxyPasswordConfigurationProviderDefinition)
        .bind(RemoteToolboxConfigurationProvider::class)
    single<RemoteEventHandler>(null, false, remoteEventHandlerDefinition)
        .bind(RemoteToolboxConfigurationProvider::class)
    single<ToolToConnectionAssociationManager>(null, false, toolToConnectionAssociationManagerDefinition)
    single<DevEnvironmentActionProvider>(null, false, devEnvironmentActionProviderDefinition)
    // The second station request handler, addressed by its own path-style qualifier.
    single<ClientConnectionHandler>(named("/remoteDev/clientConnection"), false, clientConnectionHandlerDefinition)
        .bind(StationServiceRequestHandler::class)
    single<IntellijSshConfigImporter>(null, false, intellijSshConfigImporterDefinition)
    single<IntellijSshConfigManager>(null, false, intellijSshConfigManagerDefinition)
    single<JbrDistributionProvider>(null, false, jbrDistributionProviderDefinition)
    // Uses a lambda rather than a definition value, so the local remote qualifier can be passed
    // through to the create function.
    single<IdeConnectionRequestHandler>(null, false) { createIdeConnectionRequestHandler(remote) }
    single<SshExecutableLocation>(null, false, sshExecutableLocationDefinition)
    single<ToolHintParser>(null, false, toolHintParserDefinition)
    single<SshOutputDumpImpl>(null, false, sshOutputDumpDefinition)
    // Declared last, although its dependencies do not need to come first: lookups happen after the
    // module is loaded, so declarations here need not follow dependency order.
    single<SshDiagnosticInfoCollectorFactory>(null, false, sshDiagnosticInfoCollectorFactoryDefinition)
}
