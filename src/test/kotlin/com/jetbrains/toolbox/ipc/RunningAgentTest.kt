/*
 * Starts an IPC main instance on a socket in a temporary folder, backed by a
 * ToolboxApplicationImpl whose Koin container holds a real scope, an exit trigger and a protocol
 * handler. Every other binding is a proxy that throws. A secondary marked as an agent sends a
 * command line and must get exit code 54 with empty texts. A second secondary then asks for the
 * main's pid, which here is the test JVM's own.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.entry.AppBootstrapLogger
import com.jetbrains.toolbox.entry.ToolboxApplicationImpl
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.tinylog.Level

/** Exit code 54 travels over the IPC socket (the app refuses an agent's command line with it, as a running agent refuses the app's), and the launch learns the main's pid, which the dialog offers to end. */
class RunningAgentTest {
  /**
   * Every method throws with its name, so any unexpected use fails the test and names the call.
   */
  private inline fun <reified T> unused(): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> error("unused: ${m.name}") } as T

  @Test
  fun `commands from an agent are refused with 54 and the main's pid is told`(@TempDir dir: Path) = runBlocking {
    // The factory is given this JVM's pid as the main's pid, which the pid query below must
    // report.
    val factory = IpcInstanceFactory(AppBootstrapLogger(CommandLine(emptyArray()), dir.toOkioPath()), ProcessHandle.current().pid(), dir.toOkioPath() / "ipc.sock")
    val main = factory.main()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val koin = koinApplication {
      modules(module {
        single<CoroutineScope> { scope }
        single<ExitTrigger> { ExitTriggerImpl(scope) }
        single { unused<EnterpriseIntelliJAuthManager>() }
        single { JetBrainsProtocolHandler(emptyList()) }
        single { InstallCommandFactory() }
        // The three install handlers throw if used. Only the scope is real.
        single { InstallCommandHandlers(unused(), unused(), unused(), scope) }
        single { unused<WindowManager>() }
      })
    }.koin
    main.startIpc(ToolboxApplicationImpl(koin) {})

    // The command comes from a secondary flagged as an agent.
    val reply = factory.secondary().sendToMain(isAgent = true, cli = CommandLine(arrayOf("toolbox", "--minimize")))

    // The refusal carries 54 and empty output and error texts.
    assertEquals(CommandLineResult(54, "", ""), reply)
    // A fresh secondary asks for the main's pid.
    assertEquals(ProcessHandle.current().pid(), factory.secondary().getMainInstancePid(Level.INFO))
    // Cancelling and joining the scope ends the IPC loops before JUnit deletes the temp folder.
    scope.coroutineContext.job.cancelAndJoin()
  }
}
