/*
 * Creates a main IPC instance on a temporary socket and starts it with a minimal
 * ToolboxApplication. Its handler records the arguments it gets and replies with exit code 0 and
 * the text "handled". A secondary then sends arguments. They must arrive unchanged and in order,
 * and the handler's CommandLineResult must come back to the sender as is. The application's Koin
 * container binds just a scope and an ExitTriggerImpl.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.entry.AppBootstrapLogger
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** A second launch finds the main instance's socket, sends its arguments and gets the main's reply. */
class SecondLaunchIpcTest {
  @Test
  fun `second launch passes its arguments to the main instance`(@TempDir dir: Path) = runBlocking {
    val logger = AppBootstrapLogger(CommandLine(emptyArray()), dir.toOkioPath())
    val factory = IpcInstanceFactory(logger, ProcessHandle.current().pid(), dir.toOkioPath() / "ipc.sock")
    // assertIs fails unless factory.main() returned a MainInstance, and hands it back typed for
    // startIpc.
    val main = assertIs<MainInstance>(factory.main())
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The handler completes this, so the test can wait for the arguments without polling.
    val received = CompletableDeferred<List<String>>()
    main.startIpc(object : ToolboxApplication {
      override val koin = koinApplication {
        modules(module { single<CoroutineScope> { scope }; single<ExitTrigger> { ExitTriggerImpl(scope) } })
      }.koin

      // focus is ignored. Only the arguments and the reply are checked.
      override fun handleMessageFromSecondInstance(focus: Boolean, args: Array<String>): CommandLineResult {
        received.complete(args.toList())
        return CommandLineResult(0, "handled", "")
      }
    })

    // The first element, the program name, also arrives at the main.
    val args = arrayOf("toolbox", "jetbrains://toolbox/internal/enable")
    val reply = factory.secondary().sendToMain(isAgent = false, cli = CommandLine(args))

    // await has no timeout, but sendToMain has already returned the handler's reply by this point.
    assertEquals(args.toList(), received.await())
    assertEquals(CommandLineResult(0, "handled", ""), reply)
    // The IPC loops end with the scope (the read loop once spun on its cancelled delay), before the TempDir goes.
    withTimeout(10_000) { scope.coroutineContext.job.cancelAndJoin() }
  }
}
