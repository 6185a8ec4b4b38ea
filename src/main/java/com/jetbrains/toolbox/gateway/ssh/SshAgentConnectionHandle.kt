/*
 * Holds one SSH-forwarded socket to a remote agent and tears it down again. The socket opens
 * lazily in forwardersScope on the first await of forwardedConnection, whose job is a child of
 * forwardersJob. That job cancels itself, and so any forwarding in progress, once close completes
 * isClosed or the SSH process ends. getAgentConnection turns the socket into an AgentConnection;
 * on failure it gives the SSH process up to five seconds and prefers its recorded SSH failures as
 * the error.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.gateway.error.ConnectionError
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class SshAgentConnectionHandle(
  private val localAddress: InetAddress,
  private val remoteAddress: InetAddress,
  private val remotePort: Int,
  private val authToken: String?,
  private val sshProcess: SshProcess,
  outerScope: CoroutineScope
) : AgentConnectionHandle {

  /**
   * Needs to be completed when the agent connection handle is no longer needed.
   */
  private val isClosed = CompletableDeferred<Unit>()

  /**
   * Completes once the [sshProcess] finished.
   */
  private val sshProcessFinish = outerScope.launch { sshProcess.awaitFinished() }

  // Cancels all forwarders once the handle is closed or the SSH process finished
  private val forwardersJob = outerScope.launch {
    try {
      awaitClosed()
    } finally {
      // Cancelling this coroutine's own job also cancels forwardersScope, whose Job is its child;
      // being in finally, it runs however the wait ends.
      this.cancel()
    }
  }

  private val forwardersScope = CoroutineScope(outerScope.coroutineContext + Job(forwardersJob))

  /**
   * Nothing connects until the first await, from getAgentConnection or close; other errors become
   * a failed Result so callers can fold them.
   */
  internal val forwardedConnection: Deferred<Result<Socket>> = forwardersScope.async(start = CoroutineStart.LAZY) {
    try {
      Result.success(createSocketOverProxy(sshProcess, localAddress, remoteAddress, remotePort))
    } catch (e: CancellationException) {
      // Rethrown so cancellation by forwardersJob stops the coroutine instead of being reported as
      // a connection failure.
      throw e
    } catch (e: Throwable) {
      Result.failure(e)
    }
  }

  private suspend fun awaitClosed() {
    select {
      sshProcessFinish.onJoin { }
      isClosed.onJoin { }
    }
  }

  override suspend fun getAgentConnection(): AgentConnection = forwardedConnection.await().fold(
    onSuccess = {
      if (authToken != null) {
        // Send the auth token first
        it.getOutputStream().write(authToken.toByteArray())
      }
      AgentConnection(it.getInputStream(), it.getOutputStream())
    },
    onFailure = { originalException ->
      Logger.warn("Failed to forward Agent port. Killing SSH process")
      sshProcess.awaitOrKill(5.seconds)
      val failures = sshProcess.sshFailures.value
      if (failures.isNotEmpty()) {
        throw ConnectionError.fromSshValidationFailure(failures.toList())
      } else {
        throw originalException
      }
    }
  )

  override suspend fun close() {
    withContext(Dispatchers.IO) {
      // Waits at most one second; a timeout or failed connection leaves null, and the socket steps
      // below are skipped.
      val forwardedConnection = withTimeoutOrNull(1.seconds) {
        this@SshAgentConnectionHandle.forwardedConnection.await()
      }?.getOrNull()
      // Shutting down the output lets SSHD know the client went away
      forwardedConnection?.shutdownOutput()
      // Read (until data, EOF or exception) to give SSHD a chance to tear down
      try {
        forwardedConnection?.getInputStream()?.read()
      } catch (e: CancellationException) {
        throw e
      } catch (_: Throwable) { }
      runCatching { forwardedConnection?.close() }
      // Completing this ends awaitClosed, which cancels forwardersJob and every forwarding
      // coroutine under it.
      isClosed.complete(Unit)
      sshProcess.kill(false)
    }
  }
}
