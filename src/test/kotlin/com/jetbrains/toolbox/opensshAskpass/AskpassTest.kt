/*
 * Starts AskpassSocketImpl in a scope, then runs the stubs/bin/askpass program the way ssh would:
 * the prompt is its argument, and its environment comes from ToolboxAskpassEnvironmentProvider
 * plus a session id. The handler answers only for session s1 and that exact prompt, so the
 * expected output shows that both values crossed the socket unchanged.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.common.WellKnownPaths
import java.lang.reflect.Proxy
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The askpass helper that ssh starts hands its prompt over the program's socket to the handler and prints the answer. */
class AskpassTest {
  @Test
  fun `askpass prompt reaches the handler and its answer reaches ssh`(@TempDir dir: Path) = runBlocking {
    // Only getToolboxCacheLocation is answered, with the temp directory; any other path lookup
    // throws and names the method.
    val paths = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WellKnownPaths::class.java)) { _, m, _ ->
      if (m.name == "getToolboxCacheLocation") dir.toOkioPath() else error("unexpected ${m.name}")
    } as WellKnownPaths
    val handler = object : AskpassHandler {
      override suspend fun handleAskpass(sessionId: String, prompt: String) = if (sessionId == "s1" && prompt == "user@host's password: ") "secret" else null
    }
    val socket = AskpassSocketImpl(handler, paths)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // The socket runs in the scope before the helper starts, so the helper has something to
    // connect to.
    socket.runInScope(scope)
    val askpass = ProcessBuilder("stubs/bin/askpass", "user@host's password: ").apply {
      environment().putAll(ToolboxAskpassEnvironmentProvider.getEnvironment(socket) + ("TB_ASKPASS_SESSION_ID" to "s1"))
    }.start()
    // Reads the helper's stdout until it closes; runInterruptible lets cancellation interrupt the
    // blocking read.
    val answer = runInterruptible { askpass.inputStream.readAllBytes().decodeToString() }
    // The helper prints the answer followed by a newline.
    assertEquals("secret\n", answer)
    assertEquals(0, askpass.waitFor())
    scope.cancel()
  }
}
