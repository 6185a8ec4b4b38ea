/*
 * Forwards TCP connections from a local server socket to a remote address and port through an SSH
 * process. Construction binds one persistent local socket, publishes the local and remote port
 * pair, and starts an IO loop that accepts one client at a time, opens a proxied socket through
 * the SSH process and copies bytes both ways on two threads. Teardown starts when either close()
 * is called or the SSH process finishes. Property initializers run in order before init, so the
 * scopes and socket exist before forwarding starts.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class SshForwardedConnectionHandle(
  private val localAddress: InetAddress,
  private val remoteAddress: InetAddress,
  private val remotePort: Int,
  private val sshProcess: SshProcess,
  outerScope: CoroutineScope,
) : ForwardedConnectionHandle {

  private val isClosed = CompletableDeferred<Unit>()
  private val forwardedConnection = CompletableDeferred<ForwardedConnection>()

  /**
   * Completes when the SSH process finishes; awaitClosed races it against isClosed.
   */
  private val sshProcessFinish = outerScope.launch {
    sshProcess.awaitFinished()
  }

  private val forwardersJob = outerScope.launch {
    try {
      awaitClosed()
    }
    finally {
      // forwardersScope's Job is a child of this job, so this job cannot complete until that child
      // does; cancelling here cancels every forwarder coroutine, and without it this job would
      // wait forever.
      cancel()
    }
  }

  /**
   * Forwarder coroutines run under a Job parented to forwardersJob, so they stop when
   * forwardersJob is cancelled.
   */
  private val forwardersScope = CoroutineScope(outerScope.coroutineContext + Job(forwardersJob))

  private val remoteReadable = "${remoteAddress.hostAddress}:$remotePort"

  // The local socket stays open for the whole session; every client connection is accepted on it in turn.
  private val persistentSocket: ServerSocket = try {
    // If binding to the remote port number fails, for example because port 8080 is already in use
    // locally, the socket is closed and the exception rethrown, so the fallback below binds a
    // fresh socket instead.
    ServerSocket().also { socket ->
      try {
        // Prefer the same port number locally as on the remote side; fall back to a random port below
        socket.bind(InetSocketAddress(localAddress, remotePort))
      }
      catch (e: Exception) {
        socket.close()
        throw e
      }
    }
  }
  catch (ce: CancellationException) {
    // Cancellation is passed on rather than treated as a bind failure.
    throw ce
  }
  catch (t: Throwable) {
    Logger.debug(t, "Failed to open a persistent local socket on port $remotePort. Opening on random port")
    ServerSocket().also { socket ->
      try {
        // Port 0 lets the OS pick a free port; if this bind also fails, the exception leaves the
        // constructor.
        socket.bind(InetSocketAddress(localAddress, 0))
      }
      catch (e: Exception) {
        socket.close()
        throw e
      }
    }
  }

  init {
    forwardPort()
  }

  private suspend fun awaitClosed() {
    select<Unit> {
      isClosed.onJoin { }
      sshProcessFinish.onJoin { }
    }
  }

  override fun close() {
    // Closing the socket makes a blocking accept throw, which ends the accept loop.
    isClosed.complete(Unit)
    persistentSocket.close()
  }

  /**
   * forwardPort completes this during construction, so the await returns at once.
   */
  override suspend fun getForwardedConnection(): ForwardedConnection? {
    return forwardedConnection.await()
  }

  private fun forwardPort() {
    Logger.info("Starting forwarding remote $remoteReadable")
    // Differs from remotePort when the fallback bind was used, e.g. ForwardedConnection(53122,
    // 8080).
    val port = persistentSocket.localPort
    Logger.debug("Created server socket listening on ${persistentSocket.inetAddress.hostAddress}:${port} ${persistentSocket.hashCode()}")
    forwardedConnection.complete(ForwardedConnection(port, remotePort))
    // wait for client to connect to local port
    forwardersScope.launch(Dispatchers.IO) {
      while (isActive) {
        // Null means the socket was closed or the coroutine was cancelled, which ends the loop.
        val clientConnection = waitForClientConnection(persistentSocket) ?: return@launch
        clientConnection.use { connection ->
          try {
            // once connected, establish connection to the remote end
            setupPortForwardingAndConnect()
          }
          catch (ce: CancellationException) {
            throw ce
          }
          catch (t: Throwable) {
            Logger.warn(t, "Failed to set up forwarding from $remoteReadable, waiting for client to retry connection")
            // On failure nothing is forwarded; use closes the client connection and the loop
            // accepts again.
            null
          }?.use { socket ->
            try {
              // Copies client to remote until the client sends EOF, then half-closes the remote
              // output so the remote sees EOF while the reverse direction keeps running.
              val t1 = kotlin.concurrent.thread(name = "socket ${connection.port}:${socket.port} forwarder 1") {
                val inp = connection.getInputStream()
                val out = socket.getOutputStream()

                inp.transferTo(out)
                socket.shutdownOutput()
              }
              val t2 = kotlin.concurrent.thread(name = "socket ${connection.port}:${socket.port} forwarder 2") {
                val inp = socket.getInputStream()
                val out = connection.getOutputStream()

                inp.transferTo(out)
                connection.shutdownOutput()
              }
              // Both directions must finish before use closes the two sockets, so clients are
              // served one at a time.
              t1.join()
              t2.join()
            }
            catch (ce: CancellationException) {
              throw ce
            }
            catch (e: Throwable) {
              Logger.warn(e, "Exception thrown during port forwarding")
            }
            finally {
              Logger.info("Finished forwarding remote $remoteReadable")
            }
          }
        }
      }
    }
  }

  private suspend fun waitForClientConnection(socket: ServerSocket): Socket? = withContext(Dispatchers.IO) {
    Logger.info("Waiting for new connection attempt from the client on ${socket.inetAddress.hostAddress}")

    try {
      while (isActive) {
        // Runs the blocking accept so that coroutine cancellation interrupts the waiting thread.
        val newConnection = runInterruptible {
          socket.accept()
        }
        if (newConnection != null) {
          Logger.info("Client connected to ${socket.inetAddress.hostAddress}")
          return@withContext newConnection
        }
        delay(100L)
      }
    }
    catch (e: ClosedChannelException) {
      // Errors caused by close() are expected; in every case the function returns null.
      if (isActive) {
        Logger.info(e, "Accept thread for persistent channel closing due to closed acceptor socket")
      }
    }
    catch (e: SocketException) {
      if (isActive) {
        Logger.info(e, "Accept thread for persistent channel closing due to closed acceptor socket")
      }
    }
    null
  }

  private suspend fun setupPortForwardingAndConnect(): Socket = withContext(Dispatchers.IO) {
    Logger.info("Setting up port forwarding from $remoteReadable")
    // Failures propagate to the caller, which logs them and waits for the client to retry.
    createSocketOverProxy(sshProcess, localAddress, remoteAddress, remotePort)
  }
}
