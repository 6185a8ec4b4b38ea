/*
 * Builds the set of remote-side interfaces that one development environment uses over an RPC
 * connection to a remote agent. The factory holds long-lived collaborators shared across
 * environments. Each call to createRawInterfaces binds RPC service stubs to the given connection,
 * builds a coroutine scope whose lifetime follows that connection, starts remote configuration in
 * the background, and returns an object that hands out those stubs. The same object builds
 * managers on request, each combining the connection-bound stubs with the shared collaborators.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteProxyPasswordStoreImpl
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.impl.RemoteDataManagerImpl
import com.jetbrains.toolbox.gateway.impl.RemoteEnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.impl.RemoteIntellijToolBuildQuery
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolSettingsManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.rpc.withService

/**
 * Constructor arguments are shared by every environment this factory serves. Only the per-call
 * arguments tie a result to one connection and one environment.
 */
class RawInterfacesFactoryImpl(
  private val hostConnectionMethods: HostConnectionMethods,
  private val availableToolProvider: AvailableToolProvider,
  private val fleetProtocolHandler: FleetProtocolHandler,
  private val toolCounterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val i18n: StateFlow<I18n>,
  private val remoteToolboxConfigurationManager: RemoteToolboxConfigurationManager,
  private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val keychain: Keychain,
  private val coroutineScope: CoroutineScope,
  private val imageManager: ImageManager,
) : RawInterfacesFactory {

  /**
   * Steps run in a fixed order: tool-to-connection association, connection-bound scope, service
   * stubs, data manager, then a background configuration job. The returned object can be used
   * before configuration has finished, because nothing waits for that job.
   */
  override fun createRawInterfaces(
    devEnvironment: DevEnvironment,
    toolboxConnection: ToolboxKrpcClient,
    hostTunnelConnector: HostTunnelConnector,
    environmentScope: CoroutineScope,
  ): RawInterfaces {
    // One association is created per call, keyed by the environment id and tied to
    // environmentScope. It is handed only to the launch manager below.
    val toolToConnectionAssociation = toolToConnectionAssociationManager.create(
      devEnvironment.id,
      environmentScope
    )

    // Scope lives as long as the RPC connection's job
    val supervisedScope = CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(toolboxConnection.coroutineContext.job))

    // Each withService stub is created once here and captured by the returned object. Every
    // manager built from that object therefore talks to this same connection.
    val progressState = toolboxConnection.withService<NetworkProgressStateService>()
    val settings = toolboxConnection.withService<SettingsService>()
    val toolManipulationService = toolboxConnection.withService<ToolManipulationService>()
    val toolProcess = toolboxConnection.withService<ToolProcessService>()
    val toolSettingsService = toolboxConnection.withService<ToolSettingsService>()
    val toolLauncher = toolboxConnection.withService<ToolLauncherService>()
    val logsCollector = toolboxConnection.withService<LogsCollectorService>()
    val projectManipulation = toolboxConnection.withService<ProjectManipulationService>()
    val diskUsage = toolboxConnection.withService<DiskUsageService>()
    // The data manager runs its work in supervisedScope, so that work stops when the connection's
    // job completes or is cancelled.
    val dataManager = RemoteDataManagerImpl(
      toolboxConnection.withService<NetworkDataService>(),
      supervisedScope,
      imageManager
    )
    val pluginApiToolPath = toolboxConnection.withService<PluginApiToolPathProviderService>()

    // Launched and not awaited, so this call returns at once. Under the SupervisorJob, a failure
    // here does not cancel the data manager or launch-manager work sharing the scope.
    supervisedScope.launch {
      remoteToolboxConfigurationManager.configure(toolboxConnection, devEnvironment)
    }

    return object : RawInterfaces {
      override val remoteToolService: ToolManipulationService = toolManipulationService
      override val projectManipulationService: ProjectManipulationService = projectManipulation
      override val progressStateService: NetworkProgressStateService = progressState
      override val toolCounterpartManager: ToolCounterpartManager = this@RawInterfacesFactoryImpl.toolCounterpartManager
      override val toolProcessService: ToolProcessService = toolProcess
      override val toolLauncherService: ToolLauncherService = toolLauncher
      override val settingsService: SettingsService = settings

      /**
       * Created once, when the returned object is built, and keyed by the environment id. Every
       * read of the property gives the same store.
       */
      override val remoteProxyPasswordStore: RemoteProxyPasswordStoreImpl =
        RemoteProxyPasswordStoreImpl(keychain, devEnvironment.id)

      override val diskUsageService: DiskUsageService = diskUsage
      override val logsCollectorService: LogsCollectorService = logsCollector
      override val tunnelConnector: HostTunnelConnector = hostTunnelConnector
      override val pluginApiToolPathProviderService: PluginApiToolPathProviderService = pluginApiToolPath

      /**
       * Builds a new manager on each call. It publishes into the caller's scope rather than the
       * connection scope.
       */
      override fun getEnvironmentDescriptorManager(publishCoroutineScope: CoroutineScope): EnvironmentDescriptorManager {
        return RemoteEnvironmentDescriptorManager.safe(settings, publishCoroutineScope)
      }

      /**
       * Unlike the other get* methods, this manager gets two scopes. supervisedScope carries its
       * connection-bound work, and the caller's scope is used for publishing.
       * toolCounterpartManager here resolves to the object's own property, which holds the
       * factory's instance.
       */
      override fun getToolStateManager(publishCoroutineScope: CoroutineScope): ToolStateManager {
        return RemoteToolStateManager(
          toolManipulationService,
          progressState,
          dataManager,
          toolCounterpartManager,
          this@RawInterfacesFactoryImpl.i18n,
          coroutineScope = supervisedScope,
          publishCoroutineScope = publishCoroutineScope
        )
      }

      /**
       * Builds a new manager on each call, wired to the per-connection settings, manipulation and
       * log-collector stubs and to the shared log collectors.
       */
      override fun getToolSettingsManager(publishCoroutineScope: CoroutineScope): ToolSettingsManager {
        return RemoteToolSettingsManager.safe(
          devEnvironment.id,
          toolSettingsService,
          toolManipulationService,
          logsCollector,
          toolCounterpartManager,
          toolLogCollector,
          remoteDevLogArchiveCollector,
          publishCoroutineScope
        )
      }

      /**
       * Built once per returned object, unlike the get* methods. For tunnelConnectors: while the
       * environment holds a RawInterfaces, its tunnelConnector is used; when the environment holds
       * null, the connector passed to this call is used.
       */
      private val remoteToolLaunchManager = RemoteToolLaunchManager(
        devEnvironmentId = devEnvironment.id,
        devEnvironmentNames = devEnvironment.name,
        tunnelConnectors = devEnvironment.rawInterfaces.mapState { it?.tunnelConnector ?: hostTunnelConnector },
        toolLauncherService = toolLauncher,
        availableToolProvider = this@RawInterfacesFactoryImpl.availableToolProvider,
        toolProcessManager = devEnvironment.toolProcessManager,
        fleetProtocolHandler = this@RawInterfacesFactoryImpl.fleetProtocolHandler,
        hostConnectionMethods = this@RawInterfacesFactoryImpl.hostConnectionMethods,
        toolToConnectionAssociation = toolToConnectionAssociation,
        connectionCoroutineScope = supervisedScope,
        environmentScope = environmentScope
      )

      /**
       * Property initializers run top to bottom, so this must stay below remoteToolLaunchManager.
       * Moved above it, the property would read an uninitialized value.
       */
      override val toolLaunchManager: ToolLaunchManager = remoteToolLaunchManager


      override val remoteDataManager: RemoteDataManager = dataManager
      /**
       * A custom getter, so every read binds a fresh stub and wraps it in a new query object.
       */
      override val remoteIdeaToolBuildQuery: IntellijToolBuildQuery
        get() = RemoteIntellijToolBuildQuery(toolboxConnection.withService<IntellijToolBuildQueryService>())
      override val rawRpcClient: ToolboxKrpcClient = toolboxConnection
      /**
       * The client itself serves as the scope. Work started in it lives exactly as long as the
       * connection.
       */
      override val connectionScope: CoroutineScope = toolboxConnection
    }
  }
}
