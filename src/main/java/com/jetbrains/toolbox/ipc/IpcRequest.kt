/*
 * Encodes IPC messages as fields joined by a NUL character and parses them back. Every message
 * starts with the sender's pid and then a type token. CLI requests add an optional AGENT marker
 * followed by their arguments, while healthcheck requests and responses carry nothing more.
 * parseMessage splits on the same separator, reads pid and type, and builds the matching subtype,
 * throwing IpcRequestParseException on anything it cannot read. Error text uses blurTokens over
 * the split fields rather than the raw message.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.common.blurTokens

private const val separator = '\u0000'
private const val AGENT_PREFIX = "AGENT"

private const val HEALTHCHECK_RESPONSE = "PID"

internal sealed class IpcRequest {
  abstract val pid: Long
  abstract val prefix: String
  abstract val message: String

  val blurredMessage: String
    get() = blurTokens(message.split(separator).toTypedArray())

  data class SecondaryCliRequest(val isAgent: Boolean, val args: List<String>, override val pid: Long) : IpcRequest() {
    override val prefix: String = "SECONDARY_INSTANCE_CLI"
    override val message: String
      get() {
        val argsSeparated = args.joinToString(separator.toString())
        // For pid 42, agent mode and args [open, x], the fields are 42, SECONDARY_INSTANCE_CLI,
        // AGENT, open, x.
        return "$pid$separator$prefix$separator${if (isAgent) "$AGENT_PREFIX$separator" else ""}$argsSeparated"
      }
  }

  data class HealthcheckRequest(override val pid: Long) : IpcRequest() {
    override val prefix: String = "HEALTHCHECK"
    override val message: String
      get() = "$pid$separator$prefix"
    fun getResponse(myPid: Long) = HealthcheckResponse(myPid)
  }

  data class HealthcheckResponse(override val pid: Long) : IpcRequest() {
    override val prefix: String = myPrefix
    override val message: String
      get() = "$pid$separator$HEALTHCHECK_RESPONSE"

    companion object {
      val myPrefix: String = HEALTHCHECK_RESPONSE
    }
  }

  companion object {

    fun parseMessage(fullMessage: String): IpcRequest {
      val splitMessage = fullMessage.split(separator)
      val blurredMessage = blurTokens(splitMessage.toTypedArray())
      val pid = splitMessage.getOrNull(0)?.toLongOrNull()
        ?: throw IpcRequestParseException("Missing or malformed PID in the request, blurredMessage=$blurredMessage")

      val type = splitMessage.getOrNull(1)
        ?: throw IpcRequestParseException("Missing or malformed IPC type in request, blurredMessage=$blurredMessage")

      return when (type) {
        "SECONDARY_INSTANCE_CLI" -> {
          // When the third field is the AGENT marker it is skipped, so arguments start at index 3
          // instead of 2.
          val isAgent = splitMessage.getOrNull(2) == AGENT_PREFIX
          val args = if (isAgent) {
            splitMessage.drop(3)
          } else {
            splitMessage.drop(2)
          }
          SecondaryCliRequest(isAgent, args, pid)
        }
        HEALTHCHECK_RESPONSE -> {
          // Healthcheck messages may hold only the pid and type fields, and any extra field is
          // rejected.
          if (splitMessage.size > 2) throw IpcRequestParseException("Malformed IPC request, blurredMessage=$blurredMessage")
          HealthcheckResponse(pid)
        }
        "HEALTHCHECK" -> {
          if (splitMessage.size > 2) throw IpcRequestParseException("Malformed IPC request, blurredMessage=$blurredMessage")
          HealthcheckRequest(pid)
        }
        else -> throw IpcRequestParseException("Unknown IpcRequest type: $type, blurredMessage=$blurredMessage")
      }
    }
  }
}
