/*
 * Bridges local TCP connections to a remote websocket relay. startBridge opens a listener on the
 * loopback address and returns its port. Each accepted client gets its own thread, which opens a
 * websocket to the relay and sends the client's bytes as binary frames. Binary frames from the
 * relay are written back to that client's socket. terminate closes the listener, and the bridge
 * keeps only the listener socket and its accept thread as shared state.
 */
package com.jetbrains.toolbox.educational.remdev

import java.io.OutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.ByteBuffer

import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake
import org.tinylog.kotlin.Logger

class WebsocketBridge {
  private var serverSocket: ServerSocket? = null
  private var currentTask: Thread? = null

  /**
   * Returns the local port that clients should connect to. Calling it again first tears down the
   * previous listener through terminate.
   */
  fun startBridge(relayServer: String, internalHost: String): Int {
    Logger.info("Starting the bridge")
    terminate()
    // Ports 40022 through 40041 are tried, so if 40022 is taken and 40023 is free, 40023 is
    // returned.
    val (socket, port) = startSocket(40022)
    serverSocket = socket
    val thread = Thread {
      while (!socket.isClosed) {
        try {
          val clientSocket = socket.accept()
          Logger.trace("Client connected")
          Thread {
            Logger.trace("Starting new thread for proxying")
            val inputStream = clientSocket.getInputStream()
            val outputStream = clientSocket.outputStream
            // This blocks until the websocket handshake finishes. The client's output stream is
            // passed in so that frames from the relay go back to this same client.
            var wsClient = connectToWebsocket(relayServer, internalHost, outputStream)
            Logger.trace("Websocket connected")

            // Forward everything the local client sends to the relay websocket
            val buffer = ByteArray(1024)
            try {
            var bytesRead = inputStream.read(buffer)
            while (bytesRead != -1) {
              try {
                // Only the bytes just read are sent, so a 300-byte read sends 300 bytes, not the
                // whole 1024-byte buffer.
                wsClient.send(ByteBuffer.wrap(buffer, 0, bytesRead))
              } catch (e: WebsocketNotConnectedException) {
                Logger.debug("Reconnecting...")
                // There is one reconnect and resend of the same chunk; if that send also fails,
                // the exception reaches the outer catch and the finally block closes both ends.
                wsClient = connectToWebsocket(relayServer, internalHost, outputStream)
                wsClient.send(ByteBuffer.wrap(buffer, 0, bytesRead))
              } catch (t: Throwable) {
                // On any other error, forwarding stops and the connection is closed.
                Logger.warn(t, "Unexpected bridge error")
                break
              }

              bytesRead = inputStream.read(buffer)
            }

            } catch (t: Throwable) {
              Logger.warn(t, "Bridge connection error")
            } finally {
              // Both the websocket and the local socket are closed whether the client reached end
              // of stream or an error occurred.
              wsClient.close()
              clientSocket.close()
            }
            Logger.trace("Client disconnected: ${clientSocket.remoteSocketAddress}")
          }.start()
        } catch (t: Throwable) {
          Logger.error(t, "Connection error")
        }
      }
    }
    thread.start()
    currentTask = thread
    // Give the listener thread time to start before handing out the port
    Thread.sleep(2000)
    return port
  }

  /**
   * Closing the server socket is what unblocks a pending accept. Per-connection threads are not
   * tracked here and keep running until their own streams end.
   */
  fun terminate() {
    serverSocket?.close()
    currentTask?.interrupt()
    serverSocket = null
    currentTask = null
  }

  // Tries consecutive ports starting at startingPort until one can be bound
  private fun startSocket(startingPort: Int, maxRange: Int = 20): Pair<ServerSocket, Int> {
    var port = startingPort
    var socket: ServerSocket? = null
    // Stops once a socket binds or maxRange ports have been tried.
    while (socket == null && !((port - startingPort) >= maxRange)) {
      try {
        // Binding to loopback with a backlog of 50 means only processes on this machine can
        // connect.
        socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
      } catch (e: BindException) {
        Logger.warn("Port $port is not available, trying ${port + 1}...")
        port++
      }
    }

    return (socket ?: throw RuntimeException("Unable to allocate a port")) to port
  }

  private fun connectToWebsocket(relayServer: String, internalHost: String, outputStream: OutputStream): WebSocketClient {
    // The relay address and internal host are joined with a slash to form the websocket URI.
    val uri = "${relayServer}/${internalHost}"
    Logger.info("Connecting to $uri")
    val serverUri = URI(uri)
    val wsClient = object : WebSocketClient(serverUri) {
      override fun onOpen(handshakedata: ServerHandshake?) {
      }

      override fun onMessage(message: String?) {
      }

      override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Logger.trace("WS client closed")
      }

      // Relay binary frames back to the local client
      override fun onMessage(bytes: ByteBuffer) {
        outputStream.write(bytes.array())
        outputStream.flush()
        super.onMessage(bytes)
      }

      override fun onError(e: Exception?) {
        Logger.error("WS client error", e)
      }
    }

    wsClient.connectBlocking()

    return wsClient
  }
}
