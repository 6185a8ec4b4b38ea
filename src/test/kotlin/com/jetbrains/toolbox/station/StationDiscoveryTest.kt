/*
 * Runs the station's services server on a Unix domain socket in a temporary directory and acts as
 * an IDE over a raw socket. It sends the websocket upgrade by hand, then sends and reads binary
 * frames with the two helpers at the end of the class. The IDE's hello must get a StationHello
 * with the build number from the Koin module, show up as a DiscoveryService connection with the
 * same pid, and, once a status frame is sent, make ToolProcessManagerImpl report the process as
 * ToolActive. Koin is started globally, so the finally block must stop it and cancel the scope on
 * every path.
 */
package com.jetbrains.toolbox.station

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.netty.server.NettyServicesServerBase
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.stationCommunicationsLazyModule
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl
import com.jetbrains.toolbox.tools.ToolProcessStateWorkers
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import java.lang.reflect.Proxy
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * An IDE says hello over the station's /discovery websocket, is answered and listed as connected;
 * the tool process manager follows it as a running tool once its status comes.
 */
class StationDiscoveryTest {
  @Test
  fun `an IDE's hello over the discovery websocket is answered, listed and followed as running`(@TempDir dir: Path) = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // startKoin sets a global container, so stopKoin in finally is required before another test
    // can start one.
    val koin = startKoin {
      modules(stationCommunicationsLazyModule, module { single<CoroutineScope> { scope }; single { BuildNumber("2.6.0.100") } })
    }.koin
    try {
      val address = UnixDomainSocketAddress.of(dir.resolve("station.sock"))
      val host = koin.get<ServicesServerHostApplication>()
      // The host is delegated unchanged except for the bind address, which is the test's socket,
      // and the extra link address, which is turned off.
      NettyServicesServerBase(scope, object : ServicesServerHostApplication by host {
        override fun getBindAddress() = address
        override fun getAdditionalLinkAddress(): UnixDomainSocketAddress? = null
      })
      // Returns a proxy for the given interface that answers null to every call.
      val noop = { type: Class<*> -> Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ -> null } }
      // The only worker is the discovering-state worker, which is all that is needed to move a
      // discovered process forward.
      val manager = ToolProcessManagerImpl(scope, koin.get(), ToolProcessStateWorkers(listOf(DiscoveringStateWorker(
        noop(ToolManager::class.java) as ToolManager, LinuxProcessLauncher(Processes, FileSystem.SYSTEM), noop(LocalToolProvider::class.java) as LocalToolProvider))))
      // The hello carries the test process's own pid, so the manager tracks a process that really
      // exists.
      val pid = ProcessHandle.current().pid()
      withTimeout(10_000) {
        // The server binds in the background; the socket file appears only once it is listening.
        while (!dir.resolve("station.sock").toFile().exists()) delay(50)
        val ide = SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(address) }
        // This is a hand-written websocket upgrade request with a fixed Sec-WebSocket-Key.
        ide.write(ByteBuffer.wrap(("GET /discovery HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
          "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").encodeToByteArray()))
        val handshake = StringBuilder()
        // The response is read one byte at a time up to the blank line, so no bytes of the next
        // frame are taken in with the headers.
        while (!handshake.endsWith("\r\n\r\n")) handshake.append(Char(ide.readBytes(1)[0].toInt()))
        // Status 101 means the server switched protocols; the headers are printed if the check
        // fails.
        assertTrue(handshake.startsWith("HTTP/1.1 101"), handshake.toString())

        val hello = IdeHello("1", "ide-1", "IU", "2025.3", pid, "/tmp/ide.sock", listOf("/focus"))
        ide.sendBinaryFrame(DiscoveryMetaInfo.codec.encodeRequest(hello))
        val answer = assertIs<StationHello>(DiscoveryMetaInfo.codec.decodeResponse(ide.readFrame()))
        assertEquals("2.6.0.100", answer.toolBuild)
        assertTrue("/discovery" in answer.knownEndpoints && "/remoteDev/getLogs" in answer.knownEndpoints)

        // Waits for the first non-empty connection list, and single() checks that exactly one IDE
        // is connected.
        val connection = koin.get<DiscoveryService>().connectionsFlow.first { it.isNotEmpty() }.single()
        assertEquals(pid, connection.pid)
        ide.sendBinaryFrame(DiscoveryMetaInfo.codec.encodeRequest(IdeStatus(60_000, true)))
        // Polls every 50 ms until the process with this pid reaches ToolActive; the outer 10 s
        // timeout limits the wait.
        while (manager.findByPid(Pid(pid))?.getState()?.value !is ToolProcessState.ToolActive) delay(50)
        ide.close()
      }
    }
    finally {
      // cancelAndJoin waits for the server and the workers to finish, allowing up to 60 s, before
      // Koin is stopped.
      withTimeout(60_000) { scope.coroutineContext.job.cancelAndJoin() }
      stopKoin()
    }
  }

  /**
   * Keeps reading until exactly n bytes have arrived; read returns -1 at end of stream, and the
   * check then fails with "closed".
   */
  private fun SocketChannel.readBytes(n: Int): ByteArray {
    val buffer = ByteBuffer.allocate(n)
    while (buffer.hasRemaining()) check(read(buffer) >= 0) { "closed" }
    return buffer.array()
  }

  // A client frame: FIN + binary opcode, masked with a zero key (so the payload goes as it is).
  private fun SocketChannel.sendBinaryFrame(payload: ByteArray) {
    // 0x82 sets FIN and the binary opcode, and 0x80 sets the mask bit that client frames require.
    // Lengths up to 125 go in the second byte itself; larger ones use the marker 126 followed by a
    // 16-bit big-endian length, so 300 bytes gives 0x82, 0xFE, 0x01, 0x2C.
    val header = if (payload.size < 126) byteArrayOf(0x82.toByte(), (0x80 or payload.size).toByte())
    else byteArrayOf(0x82.toByte(), (0x80 or 126).toByte(), (payload.size shr 8).toByte(), payload.size.toByte())
    // The four bytes between the header and the payload are the masking key.
    write(ByteBuffer.wrap(header + ByteArray(4) + payload))
  }

  // A server frame: unmasked, with a 7-bit, 16-bit or 64-bit length.
  private fun SocketChannel.readFrame(): ByteArray {
    // The low 7 bits of the second byte give the length or a marker for it; server frames carry no
    // mask, so no key is read, and the opcode is not checked.
    val head = readBytes(2)
    val length = when (val len = head[1].toInt() and 0x7f) {
      // The 16-bit length is read as unsigned: the bytes 0x80 0x00 make the short -32768, which
      // the mask turns into 32768.
      126 -> ByteBuffer.wrap(readBytes(2)).short.toInt() and 0xffff
      // Only the low 32 bits of the 64-bit length are kept.
      127 -> ByteBuffer.wrap(readBytes(8)).long.toInt()
      else -> len
    }
    return readBytes(length)
  }
}
