/*
 * Hands sockets accepted on a server socket to coroutines that ask for one, one socket per
 * request. Two coroutines started at construction in connectionScope do the work: one blocks on
 * accept and pushes each socket into a conflated channel, the other selects between that channel
 * and a conflated channel of accept requests and pairs them up. Callers of accept send their own
 * scope with a deferred and suspend until the broker completes it with a socket or a failure. Only
 * the newest requester and the newest unclaimed socket are kept; older ones are failed, cancelled
 * or closed. When either coroutine ends, connectionScope is cancelled, which also stops the other.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

class ThinClientConnectionBroker(
    val logger: Logger,
    val connectionScope: CoroutineScope,
    val port: Int,
    val serverSocket: ServerSocketChannel
) {

  // Sockets that never reach a requester are closed
  private val connectionChannel = Channel<SocketChannel>(
      Channel.CONFLATED,
      onUndeliveredElement = { it.close() }
  ).also { connectionScope.invokeOnCancellation { _ -> it.cancel() } }


  // Accept requests that are dropped fail and cancel their handler
  private val acceptChannel = Channel<Pair<CoroutineScope, CompletableDeferred<Result<SocketChannel>>>>(
      Channel.CONFLATED,
      onUndeliveredElement = {(handlerLifetime, deferredSocketChannel) ->
        deferredSocketChannel.complete(Result.failure(CancellationException("accept request was not delivered")))
        handlerLifetime.cancel("accept request was not delivered")
      }
  ).also { connectionScope.invokeOnCancellation { _ -> it.cancel() } }

  /**
   * Whichever coroutine finishes first cancels the shared scope; a cancellation cause is passed
   * through unchanged, while a normal or failed ending is wrapped with a message, and failures
   * other than cancellation are logged first.
   */
  init {
    connectionScope.launch(Dispatchers.IO) {
      socketWatcher()
    }.invokeOnCompletion { e ->
      if (e != null && e !is CancellationException) {
        logger.info(e) { "socketWatcher - Exception while watching the socket on port $port" }
      }
      if (e is CancellationException) {
        connectionScope.cancel(e)
      } else {
        connectionScope.cancel("socketWatcher completed", e)
      }
    }

    connectionScope.launch(Dispatchers.IO) {
      connectionBroker()
    }.invokeOnCompletion { e ->
      if (e != null && e !is CancellationException) {
        logger.info(e) { "connectionBroker - Unhandled exception on port $port" }
      }
      if (e is CancellationException) {
        connectionScope.cancel(e)
      } else {
        connectionScope.cancel("connectionBroker completed", e)
      }
    }
  }

  /**
   * Suspends until the broker completes the deferred; getOrThrow rethrows a failure, such as the
   * CancellationException used when a newer request supersedes this one or the broker ends. The
   * broker may also cancel handlerScope once a later request or socket arrives.
   */
  suspend fun accept(handlerScope: CoroutineScope): SocketChannel {
    logger.info("accept - Requesting connection on port $port")
    val socketChannelDeferrable = CompletableDeferred<Result<SocketChannel>>()
    // The conflated channel never suspends the sender; a request the broker has not yet received
    // is replaced and failed through onUndeliveredElement.
    acceptChannel.send(handlerScope to socketChannelDeferrable)
    val result = socketChannelDeferrable.await()
    logger.info("accept - Connection request completed on port $port result=$result")
    return result.getOrThrow()
  }

  /**
   * A ClosedChannelException ends the loop as a CancellationException, so the completion handler
   * cancels the scope without logging an error; any other accept failure is retried.
   */
  private suspend fun socketWatcher() {
    while (connectionScope.isActive) {
      val connection = try {
        logger.info("socketWatcher - Waiting for new connection on port $port")
        val channel = serverSocket.accept()
        logger.info("socketWatcher - New connection accepted on port $port")
        channel
      } catch (e: ClosedChannelException) {
        logger.info("socketWatcher - Server socket on port $port closed with [${e::class.simpleName}]: ${e.message}, stopping accepting connections")
        throw CancellationException("socketWatcher - Server socket on port $port closed")
      } catch (e: Throwable) {
        logger.warn(e) { "socketWatcher - Exception while accepting connection on port $port" }
        // Spaces retries one second apart when accept keeps failing.
        delay(1000)
        continue
      }
      // If the broker has not taken the previous socket yet, conflation drops it and
      // onUndeliveredElement closes it.
      connectionChannel.send(connection)
    }
  }

  // Pairs accepted sockets with accept requests; only the latest requester is kept
  private suspend fun connectionBroker() {
    // Each branch clears one of pendingConnectionRequest and pendingConnection when it would fill
    // the other, so both are never set at once.
    var currentRequesterScope: CoroutineScope? = null
    var pendingConnectionRequest: CompletableDeferred<Result<SocketChannel>>? = null
    var pendingConnection: SocketChannel? = null

    try {
      while (connectionScope.isActive) {
        select<Unit> {
          // currentRequesterScope stays set after a handover, so a requester keeps its scope only
          // until the next event: if A gets socket S1 and then B requests, A's scope is cancelled
          // and B waits or takes a held socket.
          acceptChannel.onReceive { (requesterScope, connectionRequest) ->
            if (currentRequesterScope != null) {
              logger.info("connectionBroker - Received a new connection request on port $port, terminating the current requester")
              currentRequesterScope?.cancel("Received a new connection request on port $port")
            } else {
              logger.info("connectionBroker - Received a new connection request on port $port")
            }

            pendingConnectionRequest?.complete(Result.failure(CancellationException("new connection request was received")))
            currentRequesterScope = requesterScope

            val pendingConnectionVal = pendingConnection

            if (pendingConnectionVal != null) {
              logger.info("connectionBroker - A pending connection exists on port $port - handing it over")
              connectionRequest.complete(Result.success(pendingConnectionVal))
              pendingConnection = null
            } else {
              logger.info("connectionBroker - No pending connection - saving the request and waiting for a connection on port $port")
              pendingConnectionRequest = connectionRequest
            }
          }
          // With no waiting request, the socket is held for the next accept; the requester that
          // took the previous socket is cancelled and an older held socket is closed, e.g. S1 went
          // to A, S2 arrives, so A is cancelled and S2 waits.
          connectionChannel.onReceive { connection ->
            val pendingConnectionRequestVal = pendingConnectionRequest

            if (pendingConnectionRequestVal != null) {
              logger.info("connectionBroker - Received a connection on port $port, handing it over to the pending requester")
              pendingConnectionRequestVal.complete(Result.success(connection))
              pendingConnectionRequest = null
            } else {
              if (currentRequesterScope != null) {
                logger.info("connectionBroker - Received a connection on port $port, terminating the current requester, waiting for a new one")
                currentRequesterScope?.cancel("Received a connection on port $port, waiting for a connection on port $port")
              } else {
                logger.info("connectionBroker - Received a connection on port $port, waiting for a requester")
              }
              currentRequesterScope = null
              pendingConnection?.close()
              pendingConnection = connection
            }
          }
        }
      }
    } finally {
      // Runs on cancellation as well, so a held socket is closed, a waiting accept fails instead
      // of hanging, and the last requester's scope is cancelled.
      logger.info("connectionBroker - Completed on port $port, terminating pending requests and connections")
      pendingConnection?.close()
      pendingConnectionRequest?.complete(Result.failure(CancellationException("connection broker completed")))
      currentRequesterScope?.cancel("connectionBroker completed")
    }
  }
}
