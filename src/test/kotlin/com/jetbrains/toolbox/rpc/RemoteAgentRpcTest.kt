package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agent.standin.agentServer
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.impl.RemoteToolProcessManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.standin.FeedStandIn
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.lang.reflect.Proxy
import java.net.URI
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.rpc.withService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * The client side of the program connects to an agent over kRPC (handshake, control service) and reads the host's projects and tools;
 * A tool the agent installs from its feed opens a project: its launcher records it, and the launch goes on to the thin client of its build.
 */
class RemoteAgentRpcTest {
  /** Answers by method name; unanswered calls give null. */
  private inline fun <reified T> fake(noinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, a -> if (m.name == "hashCode") 0 else answer(m.name, a ?: emptyArray()) } as T

  @Test
  fun `client connects to the agent, lists the remote projects and tools and opens a project in the thin client`(@TempDir dir: Path) = runBlocking {
    // The agent's project root holds one project, "demo", and its tool root holds one IDE
    // described by a product-info.json with build 251.1.
    File(dir.toFile(), "projects/demo").mkdirs()
    File(dir.toFile(), "tools/idea").mkdirs()
    File(dir.toFile(), "tools/idea/product-info.json").writeText("""{"name":"IntelliJ IDEA","version":"2025.1","buildNumber":"251.1","productCode":"IU","launch":[{"launcherPath":"bin/idea.sh"}]}""")
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // What the client writes to toAgent, the agent reads from agentIn, and what the agent writes
    // to toClient, the client reads from clientIn. Each pipe buffers 1 shl 16 = 65536 bytes.
    val toAgent = PipedOutputStream(); val agentIn = PipedInputStream(toAgent, 1 shl 16)
    val toClient = PipedOutputStream(); val clientIn = PipedInputStream(toClient, 1 shl 16)
    // Local feed server whose base URL gives the agent its feed; it is stopped at the end of the
    // test.
    val feed = FeedStandIn().start()
    val agent = agentServer(scope, File(dir.toFile(), "projects"), File(dir.toFile(), "tools"), "${feed.baseUrl}/standin.feed")
    // The agent serves in the background for the whole test.
    scope.launch { agent.serve(RemoteToolboxProcess("agent", agentIn, toClient, MutableStateFlow(TransportStatistics()))) }

    // Settings manager that serves default SelfSettings and ignores every update.
    val settings = object : SettingsManager {
      override val settings = MutableStateFlow(SelfSettings())
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {}
      override var proxyPassword = ""
      override var apiKeyHeaderValue = ""
    }
    val clients = koinApplication {
      modules(agentNetworkApiUtilsModule, rpcClientModule, module {
        single<ExitTrigger> { ExitTriggerImpl(scope) }
        single<Clock> { Clock.System }
        // Any dialog request fails the test.
        single<DialogManager> { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DialogManager::class.java)) { _, m, _ -> error("no dialog expected: ${m.name}") } as DialogManager }
        single<SettingsManager> { settings }
      })
    }.koin.get<RemoteToolboxClientFactory>()
    // Client end of the same pipes, in the direction opposite to the agent's.
    val client = clients.create(RemoteToolboxProcess("client", clientIn, toAgent, MutableStateFlow(TransportStatistics())), false, scope)

    // connect performs the handshake; any result other than Success makes the cast below throw.
    val result = withTimeout(60.seconds) { client.connect() }
    val rpc = (result as RpcConnectionResult.Success).client
    val projects = withTimeout(30.seconds) { rpc.withService<ProjectManipulationService>().getProjects().first() }
    assertEquals(listOf("demo"), projects.projects.map { it.name })
    val tools = withTimeout(30.seconds) { rpc.withService<ToolManipulationService>().getLatestOrderedInstalledTools(null) }
    // Tool name and build come from the product-info.json written above.
    assertEquals(listOf("IntelliJ IDEA 251.1"), tools.map { "${it.second.toolName} ${it.second.buildNumber.value}" })

    rpc.withService<ToolManipulationService>().install(ApplicationType("demo-ide"), "2026.1", BuildNumber("261.100"), false)
    val ide = rpc.withService<ToolManipulationService>().getLatestOrderedInstalledTools(ApplicationType("demo-ide")).single().first
    // demo-ide is expected to be absent from the agent's available-tools list.
    assertEquals(null, rpc.withService<ToolManipulationService>().availableToolsList.first().tools.find { it.id == ApplicationType("demo-ide") })
    val launched = CompletableDeferred<List<Any?>>()
    // Only the third dependency answers: any method starting with "launch" completes `launched`
    // with its first two arguments, and every call returns null.
    val connections = HostConnectionMethods(fake(), fake(), fake { name, args -> if (name.startsWith("launch")) launched.complete(args.take(2)); null },
      fake(), fake(), fake(), fake(), fake(), settings, scope)
    // Reads the JDK's Unsafe singleton by reflection so that FleetProtocolHandler can be allocated
    // below without running its constructor.
    val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    // Launches through the agent's ToolLauncherService for the installed channel and the demo
    // project, with an empty available-tools state. await returns once the launch has finished.
    RemoteToolLaunchManager(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box"), MutableStateFlow("box"), MutableStateFlow(fake<HostTunnelConnector>()),
      rpc.withService<ToolLauncherService>(), fake { _, _ -> MutableStateFlow(AvailableTools(emptyMap(), false, Clock.System.now())) }, fake(),
      unsafe.allocateInstance(FleetProtocolHandler::class.java) as FleetProtocolHandler, connections, ToolToConnectionAssociationManager.ToolToConnectionAssociation(scope), scope, scope,
    ).launchTool(ChannelId(ide.value), ApplicationType("demo-ide"), "$dir/projects/demo", null, false, null, null).await()
    // The launched tool left one line in launches.log inside its directory, which is the path
    // given by the channel id.
    assertEquals("demo-ide 261.100 $dir/projects/demo", File(ide.value, "launches.log").readText().trim())
    // The launch then went to the thin client of build 261.100, with a URI built from provider
    // "ssh", host "box" and the channel id.
    assertEquals(listOf(ToolCounterpart.JBClient(BuildNumber("261.100")), URI("stuw://ssh/box/${ide.value}#p=DI")), withTimeout(10.seconds) { launched.await() })
    feed.stop()
    scope.cancel()
  }

  @Test
  fun `a remote tool's state follows the connection once it comes up`() = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val rawInterfaces = MutableStateFlow<RawInterfaces?>(null)
    // Built while rawInterfaces is still null, so no connection exists yet.
    val state = RemoteToolProcessManager(DevEnvironmentId(DevEnvironmentProviderId("ssh"), "box"), rawInterfaces, fake(),
      ToolToConnectionAssociationManager.ToolToConnectionAssociation(scope), fake(), scope).wrapRemoteProcess(ToolProcessIdDto("p1")).getState()
    assertEquals(ToolProcessState.NoProcess, state.value)
    val processes = fake<ToolProcessService> { name, _ -> if (name == "getState") flowOf(ToolProcessStateDto.TerminatedDto) else null }
    // Publishes interfaces whose process service reports Terminated; the state flow must pick them
    // up.
    rawInterfaces.value = fake { name, _ -> when (name) { "getToolProcessService" -> processes; "getConnectionScope" -> scope; else -> null } }
    // Waits for the first state other than NoProcess.
    assertEquals(ToolProcessState.Terminated, withTimeout(10.seconds) { state.first { it != ToolProcessState.NoProcess } })
    scope.cancel()
  }

  @Test
  fun `keepalive check finishes when the client's pings end`() = runBlocking {
    // A flow that gives a single timestamp and then completes must end the check with Finished.
    assertEquals(KeepaliveResult.Finished, checkKeepalive(flowOf(Clock.System.now()), Clock.System, 1.seconds))
  }
}
