/*
 * Gathers in one object the services, managers and clients for a connection, together with the raw
 * RPC client, the tunnel connector and a coroutine scope. Most members are read-only properties.
 * The environment descriptor, tool state and tool settings managers are the exception: each is
 * obtained by calling a method with a CoroutineScope. Instances come from RawInterfacesFactory,
 * which receives the RPC client, connector and scope from its caller.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.tools.IntellijToolBuildQuery
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import config.RemoteProxyPasswordStore
import kotlinx.coroutines.CoroutineScope

interface RawInterfaces {
    val remoteToolService: ToolManipulationService

    val projectManipulationService: ProjectManipulationService

    val progressStateService: NetworkProgressStateService

    val toolCounterpartManager: ToolCounterpartManager

    val toolProcessService: ToolProcessService

    val toolLauncherService: ToolLauncherService

    val remoteProxyPasswordStore: RemoteProxyPasswordStore

    val settingsService: SettingsService

    val diskUsageService: DiskUsageService

    val logsCollectorService: LogsCollectorService

    val tunnelConnector: HostTunnelConnector

    val pluginApiToolPathProviderService: PluginApiToolPathProviderService

    /**
     * The scope comes from the caller on each call, and nothing in this interface ties it to the
     * connectionScope property.
     */
    fun getEnvironmentDescriptorManager(connectionScope: CoroutineScope): EnvironmentDescriptorManager

    fun getToolStateManager(scope: CoroutineScope): ToolStateManager

    fun getToolSettingsManager(scope: CoroutineScope): ToolSettingsManager

    val toolLaunchManager: ToolLaunchManager

    val remoteDataManager: RemoteDataManager

    val remoteIdeaToolBuildQuery: IntellijToolBuildQuery

    /**
     * Exposes the client itself next to the service properties above.
     */
    val rawRpcClient: ToolboxKrpcClient

    val connectionScope: CoroutineScope
}
