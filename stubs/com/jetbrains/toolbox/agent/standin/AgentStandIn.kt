// Stands in for the Toolbox Agent ("tbcli --structured-logging agent"), the separate program that the
// SSH deploy unpacks and starts on the remote host; it is not part of this tree. It listens on a
// loopback port, prints its connection details as "~RESULT: <json>" for the deploy script, checks the
// auth token each connection starts with, and serves the connection with this tree's kRPC server
// (handshake, control service) plus the services below: its log stream, the host's projects (the
// folders under $TB_AGENT_PROJECTS_DIR, default ~/projects, each openable in the host's installed
// tools) and those of AgentStandInServices.kt.
package com.jetbrains.toolbox.agent.standin

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agent.AgentConstants
import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.projects.dto.ProjectListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.rpc.RemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxServer
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.rpc
import com.jetbrains.toolbox.rpc.rpcServerModule
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.koin.dsl.koinApplication
import org.koin.dsl.module

fun main(args: Array<String>): Unit = runBlocking(Dispatchers.IO) {
  val token = UUID.randomUUID().toString()
  val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  val home = System.getProperty("user.home")
  val server = agentServer(this, File(System.getenv("TB_AGENT_PROJECTS_DIR") ?: "$home/projects"), File(System.getenv("TB_AGENT_TOOLS_DIR") ?: "$home/tools"), System.getenv("TB_AGENT_FEED_URL"))
  println("~RESULT: " + Json.encodeToString(ConnectionDetails(ListenOn.Tcp(listener.inetAddress.hostAddress, listener.localPort), token)))
  System.out.flush()
  while (true) {
    val socket = runInterruptible { listener.accept() }
    launch {
      val input = socket.getInputStream()
      val output = socket.getOutputStream()
      if (input.readNBytes(token.length).decodeToString() != token) {
        output.write("${AgentConstants.NO_AUTH_MSG}\n".toByteArray())
        socket.close()
        return@launch
      }
      server.serve(RemoteToolboxProcess(socket.remoteSocketAddress.toString(), input, output, MutableStateFlow(TransportStatistics())))
    }
  }
}

/** The kRPC server of the stand-in agent, put together by the program's own rpc Koin module. */
internal fun agentServer(scope: CoroutineScope, projectsDir: File, toolsDir: File, feedUrl: String? = null): RemoteToolboxServer = koinApplication {
  modules(agentNetworkApiUtilsModule, rpcServerModule, module {
    single<CoroutineScope> { scope }
    single<ExitTrigger> { ExitTriggerImpl(get()) }
    single<Clock> { Clock.System }
    single<SettingsManager> { AgentSettings() }
    rpc<LogService> { AgentLogs() }
    rpc<LogsCollectorService> { HostLogs() }
    rpc<ProjectManipulationService> { HostProjects(projectsDir, get()) }
    single { HostFeed(feedUrl) }
    single { HostTools(toolsDir, get()) }
    rpc<ToolManipulationService> { get<HostTools>() }
    rpc<PluginApiToolPathProviderService> { get<HostTools>() }
    rpc<ToolProcessService> { HostProcesses() }
    rpc<ToolSettingsService> { HostToolSettings(get()) }
    rpc<ToolLauncherService> { HostLauncher(get()) }
    rpc<SettingsService> { HostSettings(File(System.getProperty("user.home"))) }
    rpc<EventService> { HostEvents() }
    rpc<DiskUsageService> { HostDiskUsage() }
    rpc<NetworkDataService> { HostData(get()) }
    rpc<NetworkProgressStateService> { HostProgress() }
  })
}.koin.get()

private class AgentSettings : SettingsManager {
  private val state = MutableStateFlow(SelfSettings())
  override val settings: StateFlow<SelfSettings> = state
  override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = state.update(transform)
  override var proxyPassword: String = ""
  override var apiKeyHeaderValue: String = ""
}

/** The stand-in writes its log to stderr only, so the stream of structured log lines stays open and empty. */
private class AgentLogs : LogService {
  override fun getLogs(): Flow<String> = flow { awaitCancellation() }
}

/** The host's projects: the folders under [dir], rescanned on request, each to be opened in any of the installed [tools]. */
private class HostProjects(private val dir: File, private val tools: HostTools) : ProjectManipulationService {
  private val scans = MutableStateFlow(0)

  private fun scan(installed: List<Pair<RemoteChannelId, ToolDescriptionDto>> = emptyList()) = ProjectListDto(
    projects = (dir.listFiles { f -> f.isDirectory && !f.isHidden } ?: emptyArray()).sortedBy { it.name }.map {
      ProjectListDto.Project(
        id = it.absolutePath, name = it.name, location = it.absolutePath, paths = listOf(it.absolutePath),
        lightIcon = null, darkIcon = null, lastModified = Instant.fromEpochMilliseconds(it.lastModified()),
        launchMethods = installed.indices.toList(), deleted = false,
      )
    },
    launchMethods = installed.map { (id, tool) -> ProjectListDto.InstalledToolLaunchMethod(id.value, id, tool.toolId, "${tool.toolName} ${tool.versionName}", null) },
  )

  override fun getProjects(): Flow<ProjectListDto> = combine(scans, tools.installedFlow()) { _, installed -> scan(installed) }
  override suspend fun getProjectsCount(): Int = scan().projects.size
  override suspend fun refreshProjects() = scans.update { it + 1 }
  override suspend fun checkProjectExists(projectId: String): Boolean = File(projectId).isDirectory
}
