/*
 * Runs a line-based JSON handshake over a reader/writer pair, as either the client or the server
 * side, and maps its outcome to a HandshakeResult. Each message is one JSON object per line,
 * tagged by its serial name and decoded into the sealed HandshakeMessage family. Both sides first
 * send their hello, then branch on checkVersion: a compatible peer leads to a CheckSuccess
 * exchange, otherwise to an update request that the server grants or denies. A HandshakeException
 * raised inside either Impl method is caught by its public entry point, which sends Abort and
 * returns an Error result.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agent.AgentConstants
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Writer
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

class HandshakeProcedure(private val versionProvider: AgentNetworkApiInfoProvider) {

  companion object {
    /**
     * Lenient decoding that ignores unknown keys lets a peer add fields to messages without
     * breaking parsing on this side; only reading uses this instance.
     */
    private val json = Json {
      isLenient = true
      explicitNulls = false
      prettyPrint = false
      ignoreUnknownKeys = true
    }

    private class HandshakeException(override val message: String, override val cause: Throwable? = null) : Exception(message, cause)

    @Serializable
    private sealed interface HandshakeMessage {
      @Serializable
      @SerialName("client_hello")
      data class ClientHello(val version: AgentNetworkApiInfoProvider.VersionNumber, val capabilities: ClientCapabilities) : HandshakeMessage

      @Serializable
      @SerialName("server_hello")
      data class ServerHello(val version: AgentNetworkApiInfoProvider.VersionNumber, val capabilities: ServerCapabilities) : HandshakeMessage

      @Serializable
      @SerialName("client_too_old")
      data class ClientTooOld(val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber) : HandshakeMessage

      @Serializable
      @SerialName("update_yourself")
      data class UpdateYourself(val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber) : HandshakeMessage

      @Serializable
      @SerialName("check_success")
      data object CheckSuccess : HandshakeMessage

      @Serializable
      @SerialName("update_deny")
      data object UpdateDeny : HandshakeMessage

      @Serializable
      @SerialName("will_update")
      data object WillUpdate : HandshakeMessage

      @Serializable
      @SerialName("quit")
      data object Quit : HandshakeMessage

      @Serializable
      @SerialName("abort")
      data object Abort : HandshakeMessage
    }

    /*
     Handshake flow:
       Both sides first send their hello message (ClientHello / ServerHello).
       If the server version is acceptable to the client:
         the client sends CheckSuccess (or Abort if the user declines the connection),
         the server answers CheckSuccess or ClientTooOld.
       If the server version is too old for the client:
         the client sends UpdateYourself,
         the server answers WillUpdate (update allowed) or UpdateDeny,
         after UpdateDeny the client sends Quit (redeploy supported and accepted) or Abort.
       On a handshake error the failing side sends Abort.
    */
  }

  /**
   * Reads exactly one line and decodes it. End of stream, a no-auth marker line, malformed JSON or
   * an unwanted Abort all become HandshakeException, so callers only handle the expected message
   * types.
   */
  private fun BufferedReader.readMessage(allowAbort: Boolean = false): HandshakeMessage {
    val line = readLine()
    if (line == null) {
      handshakeError("Remote end finished connection")
    }
    // The no-auth marker is checked before JSON decoding because it is not a handshake message and
    // would otherwise surface as a generic parse error.
    if (line.startsWith(AgentConstants.NO_AUTH_MSG)) {
      handshakeError("Unauthorized connection to agent")
    }
    val message = try {
      json.decodeFromString<HandshakeMessage>(line)
    }
    catch (thr: SerializationException) {
      throw HandshakeException("Invalid handshake message", thr)
    }
    // Abort is rejected unless the caller expects it, so an Abort at an unexpected point ends the
    // handshake with an error rather than passing as a normal reply.
    if (message is HandshakeMessage.Abort && !allowAbort) {
      throw HandshakeException("Got unexpected ABORT message from remote side")
    }
    return message
  }

  /**
   * Writes the message as a single line and flushes at once; the peer blocks on readLine, so
   * without the newline and the flush the handshake would stall.
   */
  private fun Writer.sendMessage(msg: HandshakeMessage) {
    val parsed = Json.encodeToString(msg)
    write("$parsed\n")
    flush()
  }

  private fun handshakeError(msg: String): Nothing = throw HandshakeException(msg)

  @Serializable
  data class ClientCapabilities(val dummy: String? = null)

  @Serializable
  data class ConcurrentConnection(val identity: String)

  @Serializable
  data class ConcurrentConnectionsCapability(
    val concurrentConnections: List<ConcurrentConnection>,
    val concurrentConnectionsSupport: Boolean
  )

  @Serializable
  data class ServerCapabilities(val concurrentConnectionsCapability: ConcurrentConnectionsCapability)

  /**
   * Built lazily and then reused; both messages carry the local minimal version, so the peer
   * learns the lowest version this side accepts.
   */
  private val updateMessage: HandshakeMessage by lazy {
    HandshakeMessage.UpdateYourself(versionProvider.minimalVersion)
  }

  private val clientTooOldMessage: HandshakeMessage by lazy {
    HandshakeMessage.ClientTooOld(versionProvider.minimalVersion)
  }

  /**
   * Asks the user only when the server lists existing connections and cannot serve them
   * concurrently, passing the first connection's identity; otherwise it proceeds without asking.
   * Example: one listed connection with support false calls userDecision, while an empty list
   * returns true.
   */
  suspend fun ConcurrentConnectionsCapability.askUserIfNeeded(userDecision: suspend (String) -> Boolean): Boolean {
    if (concurrentConnections.isNotEmpty() && !concurrentConnectionsSupport)
      return userDecision(concurrentConnections[0].identity)
    return true
  }

  fun ConcurrentConnectionsCapability.getIdentity(): String? {
    return concurrentConnections.firstOrNull()?.identity
  }

  /**
   * Client entry point; on a HandshakeException it sends Abort to the server, logs the error and
   * returns Error with the exception message.
   */
  suspend fun clientPart(reader: BufferedReader, writer: BufferedWriter, clientDecisions: ClientDecisions,
                         supportsRedeploy: Boolean): HandshakeResult {
    return try {
      clientPartImpl(reader, writer, clientDecisions, supportsRedeploy)
    }
    catch (e: HandshakeException) {
      writer.sendMessage(HandshakeMessage.Abort)
      Logger.error(e, "Exception occurred during handshake")
      HandshakeResult.Error(e.message)
    }
  }

  private suspend fun clientPartImpl(reader: BufferedReader, writer: Writer, decisions: ClientDecisions,
                                     supportsRedeploy: Boolean): HandshakeResult {
    writer.sendMessage(
      HandshakeMessage.ClientHello(
        versionProvider.version,
        ClientCapabilities()
      )
    )

    // Both sides send their hello before reading the other's, so neither waits on the other first.
    val firstMessage = reader.readMessage()
    val serverHello = firstMessage as? HandshakeMessage.ServerHello
                      ?: handshakeError("Expected api version message, got: $firstMessage")
    // A compatible server takes the CheckSuccess path and returns from inside the with block; only
    // an incompatible server falls through to the update request below.
    val remoteVersionCheck = checkVersion(serverHello.version)
    if (remoteVersionCheck) {
      with(serverHello.capabilities.concurrentConnectionsCapability) {
        return if (askUserIfNeeded { reason -> decisions.shouldKickUsersAndConnect(reason) }) {
          writer.sendMessage(HandshakeMessage.CheckSuccess)
          val serverReply = reader.readMessage()
          // Even after the client accepts the server, the server may reject the client's version
          // and reply ClientTooOld, which becomes ServerFailure carrying the server's required
          // minimum.
          if (serverReply is HandshakeMessage.ClientTooOld) {
            HandshakeResult.ServerFailure(versionProvider.version, serverReply.minimalVersion)
          }
          else if (serverReply !is HandshakeMessage.CheckSuccess) {
            handshakeError("Expected version check reply, got: $serverReply")
          }
          else {
            HandshakeResult.Success
          }
        }
        else {
          // Abort tells the server the user declined; the server accepts Abort at this point only
          // when it advertised a concurrent connection.
          writer.sendMessage(HandshakeMessage.Abort)
          HandshakeResult.UserCancelled
        }
      }
    }

    // Reached only when the server's version fails checkVersion; the server replies WillUpdate or
    // UpdateDeny.
    writer.sendMessage(updateMessage)
    val msg = reader.readMessage()
    if (msg == HandshakeMessage.UpdateDeny) {
      // With redeploy support the user is asked whether existing connections may be closed, and
      // Quit then tells the server to stop, giving a result flag of true. Without support the
      // client aborts and the flag is false.
      return if (supportsRedeploy) {
        val serverCapabilities: ServerCapabilities = serverHello.capabilities
        with(serverCapabilities.concurrentConnectionsCapability) {
          val connectionAccepted = askUserIfNeeded { reason -> decisions.shouldCloseAgentAndRedeploy(reason) }
          if (!connectionAccepted) {
            writer.sendMessage(HandshakeMessage.Abort)
            return HandshakeResult.UserCancelled
          }
          writer.sendMessage(HandshakeMessage.Quit)
          HandshakeResult.ClientFailure(versionProvider.version, serverHello.version, true)
        }
      }
      else {
        writer.sendMessage(HandshakeMessage.Abort)
        HandshakeResult.ClientFailure(versionProvider.version, serverHello.version, false)
      }

    }
    else if (msg == HandshakeMessage.WillUpdate) {
      return HandshakeResult.ServerWillUpdate
    }
    // Any reply other than UpdateDeny or WillUpdate ends as an error, including Abort, which
    // readMessage rejects here.
    handshakeError("Expected version check reply, got: $msg")
  }

  /**
   * Server entry point; on failure it sends Abort, but logs only when the exception wraps a cause,
   * such as a parse error.
   */
  fun serverPart(
    reader: BufferedReader,
    writer: BufferedWriter,
    updateAllowed: Boolean = false,
    concurrentConnection: Boolean = false
  ): HandshakeResult {
    return try {
      serverPartImpl(reader, writer, updateAllowed, concurrentConnection)
    }
    catch (e: HandshakeException) {
      writer.sendMessage(HandshakeMessage.Abort)
      if (e.cause != null)
        Logger.error(e.cause, "Exception occurred during handshake")
      HandshakeResult.Error(e.message)
    }
  }

  private fun serverPartImpl(reader: BufferedReader,
                             writer: Writer,
                             updateAllowed: Boolean,
                             concurrentConnection: Boolean): HandshakeResult {
    // The capability never claims concurrent support; when concurrentConnection is set, a single
    // entry is listed, which makes the client ask its user before connecting.
    val serverCapabilities = ServerCapabilities(
      ConcurrentConnectionsCapability(
        if (concurrentConnection)
          listOf(ConcurrentConnection(""))
        else
          emptyList(), false
      )
    )
    writer.sendMessage(
      HandshakeMessage.ServerHello(
        versionProvider.version,
        serverCapabilities
      )
    )

    val firstMessage = reader.readMessage()
    val clientVersion = firstMessage as? HandshakeMessage.ClientHello
                        ?: handshakeError("Expected api version message, got: $firstMessage")

    // Abort is accepted as the client's second message only when a concurrent connection was
    // advertised, since only then can the client's user decline.
    val clientResponse = reader.readMessage(concurrentConnection)
    return when (clientResponse) {
      is HandshakeMessage.UpdateYourself -> {
        val versionToUpdate = clientResponse.minimalVersion
        if (updateAllowed) {
          writer.sendMessage(HandshakeMessage.WillUpdate)
          HandshakeResult.UpdateNeeded(clientResponse.minimalVersion)
        }
        else {
          writer.sendMessage(HandshakeMessage.UpdateDeny)
          // After UpdateDeny the client answers Quit (it will redeploy, flag true) or Abort (flag
          // false).
          val msg = reader.readMessage(allowAbort = true)
          if (msg is HandshakeMessage.Quit) {
            HandshakeResult.ClientFailure(versionProvider.version, versionToUpdate, true)
          }
          else {
            if (msg !is HandshakeMessage.Abort) {
              handshakeError("Expected quit or abort message, got: $msg")
            }
            HandshakeResult.ClientFailure(versionProvider.version, versionToUpdate, false)
          }
        }
      }

      is HandshakeMessage.CheckSuccess -> {
        // The client has accepted this server, so the server now checks the client's version in
        // turn and answers CheckSuccess or ClientTooOld.
        val success = checkVersion(clientVersion.version)
        if (success) {
          writer.sendMessage(HandshakeMessage.CheckSuccess)
          HandshakeResult.Success
        }
        else {
          writer.sendMessage(clientTooOldMessage)
          HandshakeResult.ServerFailure(versionProvider.version, clientVersion.version)
        }
      }

      is HandshakeMessage.Abort -> {
        HandshakeResult.UserCancelled
      }

      else -> {
        handshakeError("Expected version check reply, got: $clientResponse")
      }
    }
  }

  /**
   * Decides whether the remote side is acceptable. When both sides report network API number 0,
   * the agent versions must match exactly; otherwise the remote version must be at least the local
   * minimal version under VersionNumber's ordering. Example: both at number 0 with differing
   * agentVersion gives false, so on the client side an update request follows.
   */
  private fun checkVersion(remoteNetworkApiVersion: AgentNetworkApiInfoProvider.VersionNumber): Boolean {
    if (remoteNetworkApiVersion.number == 0 && versionProvider.version.number == 0) {
      // both sides report network API version 0 => require identical agent versions
      return remoteNetworkApiVersion.agentVersion == versionProvider.version.agentVersion
    }
    else {
      // remote version must be at least our minimal supported version
      return remoteNetworkApiVersion >= versionProvider.minimalVersion
    }
  }

}
