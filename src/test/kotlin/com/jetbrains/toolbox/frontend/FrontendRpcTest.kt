/*
 * Runs both ends of the frontend link over a Unix domain socket in a TempDir. Each end wraps its
 * channel in a `SocketKrpcTransport`. The backend registers a `ToolboxFrontendCommonRpcs`
 * implementation on `FrontendKrpcServer`, and the UI side reaches it through
 * `FrontendRpcClient.withService`. Both sides must use the same `dbJson` serialization. The second
 * test checks how a send behaves when its coroutine is cancelled mid-write.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.toolbox.entry.FrontendKrpcServer
import com.jetbrains.toolbox.entry.FrontendRpcClient
import com.jetbrains.toolbox.settings.SelfSettings
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.krpc.KrpcTransportMessage
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.withService
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The UI process reads the backend's settings and theme over the frontend socket with kRPC. */
class FrontendRpcTest {
  @Test
  fun `ui process gets settings and theme over the frontend socket`(@TempDir dir: Path) = runBlocking {
    val address = UnixDomainSocketAddress.of(dir.resolve("frontend.sock"))
    // The client connects before `accept` is called; the listening socket queues the connection,
    // so the later `accept` returns at once.
    val listening = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
    val uiSide = SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(address) }
    // `SupervisorJob` keeps one failing transport coroutine from cancelling the others in the
    // scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Turning `internal.enabled` on makes the equality check below compare a value that differs
    // from the defaults.
    val settings = SelfSettings().let { it.copy(internal = it.internal.copy(enabled = true)) }

    val backendTransport = SocketKrpcTransport(scope, listening.accept(), "UI client")
    // The service is registered before `backendTransport.start()`, so it exists before the
    // transport begins taking incoming messages.
    FrontendKrpcServer(rpcServerConfig { serialization { json(dbJson) } }, backendTransport)
      .registerService(ToolboxFrontendCommonRpcs::class) {
        object : ToolboxFrontendCommonRpcs {
          override fun getSettingsFlow() = flowOf(settings)
          override fun getDarkThemeFlow() = flowOf(true)
        }
      }
    backendTransport.start()
    val uiTransport = SocketKrpcTransport(scope, uiSide, "Backend")
    // The client uses the same `dbJson` as the server, so `SelfSettings` comes back equal to what
    // was sent.
    val rpcs = FrontendRpcClient(rpcClientConfig { serialization { json(dbJson) } }, uiTransport).withService<ToolboxFrontendCommonRpcs>()
    uiTransport.start()

    withTimeout(10_000) {
      assertEquals(settings, rpcs.getSettingsFlow().first())
      assertTrue(rpcs.getDarkThemeFlow().first())
      // Closing the UI end must make the backend transport report it is no longer alive; `first {
      // !it }` waits for that within the same timeout.
      uiSide.close()
      backendTransport.isAlive().first { !it }
    }
    // Cancelling the scope ends both transports' coroutines.
    scope.cancel()
  }

  @Test
  fun `a send cut off as the ui process ends is a cancellation, not a failure`(@TempDir dir: Path) = runBlocking {
    val address = UnixDomainSocketAddress.of(dir.resolve("frontend.sock"))
    val listening = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address)
    val uiSide = SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(address) }
    // Without a `SupervisorJob` here, a failure in the send would cancel the whole scope.
    val transport = SocketKrpcTransport(CoroutineScope(Dispatchers.IO), listening.accept(), "UI client")
    // The UI side reads nothing, so the write blocks until the cancel interrupts it.
    val sending = transport.async { transport.send(KrpcTransportMessage.BinaryMessage(ByteArray(64 shl 20))) }
    // The delay lets the send get into its blocked write before it is cancelled.
    delay(500)
    sending.cancel()
    val failure = runCatching { sending.await() }.exceptionOrNull()
    // A cut-off write must surface as a `CancellationException`, not as an I/O error.
    assertTrue(failure is CancellationException, "$failure")
    uiSide.close()
  }
}
