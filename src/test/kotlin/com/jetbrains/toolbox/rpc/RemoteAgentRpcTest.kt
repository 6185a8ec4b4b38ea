package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agent.standin.agentServer
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApiUtils.agentNetworkApiUtilsModule
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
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

/** G3: the client side of the program connects to an agent over kRPC (handshake, control service) and reads the host's projects and tools. */
class RemoteAgentRpcTest {
  @Test
  fun `client connects to the agent and lists the remote projects and tools`(@TempDir dir: Path) = runBlocking {
    File(dir.toFile(), "projects/demo").mkdirs()
    File(dir.toFile(), "tools/idea").mkdirs()
    File(dir.toFile(), "tools/idea/product-info.json").writeText("""{"name":"IntelliJ IDEA","version":"2025.1","buildNumber":"251.1","productCode":"IU","launch":[{"launcherPath":"bin/idea.sh"}]}""")
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val toAgent = PipedOutputStream(); val agentIn = PipedInputStream(toAgent, 1 shl 16)
    val toClient = PipedOutputStream(); val clientIn = PipedInputStream(toClient, 1 shl 16)
    val agent = agentServer(scope, File(dir.toFile(), "projects"), File(dir.toFile(), "tools"))
    scope.launch { agent.serve(RemoteToolboxProcess("agent", agentIn, toClient, MutableStateFlow(TransportStatistics()))) }

    val clients = koinApplication {
      modules(agentNetworkApiUtilsModule, rpcClientModule, module {
        single<ExitTrigger> { ExitTriggerImpl(scope) }
        single<Clock> { Clock.System }
        single<DialogManager> { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DialogManager::class.java)) { _, m, _ -> error("no dialog expected: ${m.name}") } as DialogManager }
        single<SettingsManager> {
          object : SettingsManager {
            override val settings = MutableStateFlow(SelfSettings())
            override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {}
            override var proxyPassword = ""
            override var apiKeyHeaderValue = ""
          }
        }
      })
    }.koin.get<RemoteToolboxClientFactory>()
    val client = clients.create(RemoteToolboxProcess("client", clientIn, toAgent, MutableStateFlow(TransportStatistics())), false, scope)

    val result = withTimeout(60.seconds) { client.connect() }
    val rpc = (result as RpcConnectionResult.Success).client
    val projects = withTimeout(30.seconds) { rpc.withService<ProjectManipulationService>().getProjects().first() }
    assertEquals(listOf("demo"), projects.projects.map { it.name })
    val tools = withTimeout(30.seconds) { rpc.withService<ToolManipulationService>().getLatestOrderedInstalledTools(null) }
    assertEquals(listOf("IntelliJ IDEA 251.1"), tools.map { "${it.second.toolName} ${it.second.buildNumber.value}" })
    scope.cancel()
  }
}
