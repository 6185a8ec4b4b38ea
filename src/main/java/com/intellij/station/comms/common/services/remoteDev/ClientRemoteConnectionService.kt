package com.intellij.station.comms.common.services.remoteDev

import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Messages a thin client sends to Toolbox over the client connection websocket. */
@Serializable
sealed interface ClientToToolboxMessage {
  /** The first message: names the environment and the remote IDE the client is connected to. */
  @Serializable
  @SerialName("connectionRequest")
  data class ConnectionRequest(val pluginId: String, val environmentId: String, val targetIde: String) : ClientToToolboxMessage

  /** Runs fix number [action] of the problem report with id [uid]. */
  @Serializable
  @SerialName("problemFixExecute")
  data class ProblemFixExecute(val uid: Long, val action: Int) : ClientToToolboxMessage
}

/** Messages Toolbox sends to a connected thin client. */
@Serializable
sealed interface ToolboxToClientMessage {
  @Serializable
  data class FixAction(val text: String, val isRepeatable: Boolean)

  /** A problem of the connection; [id] is 0 when it has no fixes. */
  @Serializable
  @SerialName("problemReport")
  data class ProblemReport(
    val id: Long,
    val message: String,
    val canSolveItself: Boolean,
    val isFatal: Boolean,
    val fixes: List<String>,
    val actions: List<FixAction>,
    val seamlessReconnectImpossible: Boolean = false,
    val problemId: String? = null,
  ) : ToolboxToClientMessage {
    companion object {
      fun progressProblem(message: String) = ProblemReport(0, message, canSolveItself = true, isFatal = false, fixes = emptyList(), actions = emptyList())
      fun nonFatalProblem(message: String) = ProblemReport(0, message, canSolveItself = false, isFatal = false, fixes = emptyList(), actions = emptyList())
      fun fatalProblem(message: String) = ProblemReport(0, message, canSolveItself = false, isFatal = true, fixes = emptyList(), actions = emptyList())
    }
  }

  /** The earlier reported problem is gone. */
  @Serializable
  @SerialName("problemResolved")
  data object ProblemResolved : ToolboxToClientMessage

  companion object {
    fun fatalProblem(message: String): ToolboxToClientMessage = ProblemReport.fatalProblem(message)
  }
}

/** The websocket a thin client opens to tell Toolbox which environment it serves and to get its problems. */
object ClientRemoteConnectionService : KotlinServiceMetaInfo<ClientToToolboxMessage, ToolboxToClientMessage>(
  ClientToToolboxMessage.serializer(),
  ToolboxToClientMessage.serializer(),
) {
  override val endpoint: String get() = "/remoteDev/clientConnection"
}
