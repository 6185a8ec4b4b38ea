/*
 * Merges two sources of connection problems, issues from a plugin and reports raised here, into
 * one shared flow of ProblemReport values for the client. Plugin issues arrive through
 * collectPluginIssues and the report methods set the Toolbox side. Each report with fix actions
 * keeps its callbacks in one of two slots under a numeric id, so that invokeFix can later run the
 * fix the client picked, provided the report is still current.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage.ConnectionRequest
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage.ProblemFixExecute
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.FixAction
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage.ProblemReport
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.shareIn
import org.tinylog.kotlin.Logger

/**
 * Aggregates issues reported by different entities and provides a coherent flow of these issues.
 * @param targetEnvironment used for logging purposes
 */
class ClientConnectionIssueTracker(
  private val targetEnvironment: ConnectionRequest,
  private val i18n: I18nManager,
  private val scope: CoroutineScope,
) {


  private val issueFromPlugin = MutableStateFlow<EnvironmentIssue?>(null)

  private val issueFromTbx = MutableStateFlow<ProblemReport?>(null)

  /**
   * A fatal Toolbox report always wins. Otherwise a plugin issue, localized with the current
   * language state, wins over a non-fatal Toolbox report. Eager sharing with a replay of one gives
   * each new collector the latest result.
   */
  val issueFlow: Flow<ProblemReport?> = combineStates(issueFromPlugin, issueFromTbx, i18n.state) { plugin, tbx, i18n ->
    if (tbx?.isFatal == true) tbx else plugin?.asProblemReport(i18n) ?: tbx
  }.shareIn(
    scope = scope,
    started = SharingStarted.Eagerly,
    replay = 1,
  )

  suspend fun collectPluginIssues(flow: Flow<EnvironmentIssue?>) {
    try {
      flow.collect {
        Logger.debug { "Plugin reported $it on $targetEnvironment" }
        issueFromPlugin.value = it
      }
    }
    finally {
      Logger.debug { "Plugin issue flow ended/cancelled on $targetEnvironment" }
      // Runs on normal completion and on cancellation, so a plugin issue never outlives the flow
      // that reported it.
      issueFromPlugin.value = null
    }
  }

  /**
   * Uses id bias 1, so plugin fixes land in slot 1. Each conversion registers a new id, which
   * replaces the plugin fixes held before.
   */
  private fun EnvironmentIssue.asProblemReport(i18n: I18n) = problemWithFixes(
    message = this.description.localize(i18n),
    idBias = 1,
    canSolveItself = this.isTransient,
    isFatal = this.isFatal,
    seamlessReconnectImpossible = false,
    problemId = null,
    actions = this.fixes.map { ProblemFix(it.label.localize(i18n), it::run) }
  )

  private fun sendProblem(problemReport: ProblemReport?) {
    issueFromTbx.value = problemReport
  }

  /**
   * Slot 0 holds fixes for reports raised here and slot 1 holds fixes for plugin issues. A new
   * report replaces only the slot of its own source.
   */
  private val fixReferences: Array<FixReferenceHolder?> = arrayOfNulls<FixReferenceHolder>(2)
  private var lastFixId = AtomicLong()

  private fun problemWithFixes(
    message: String,
    idBias: Int,
    canSolveItself: Boolean,
    isFatal: Boolean,
    seamlessReconnectImpossible: Boolean,
    problemId: String?,
    actions: List<ProblemFix>,
  ): ProblemReport {
    // The parity of the id encodes the slot. For example, counter value 3 with bias 1 gives id 7,
    // and 7 % 2 selects slot 1. A report without actions gets id 0, yet its slot is still
    // overwritten.
    val id = if (actions.isNotEmpty()) 2 * lastFixId.incrementAndGet() + idBias else 0L
    fixReferences[idBias] = FixReferenceHolder(id, actions.map { it.action })

    return ProblemReport(
      id,
      message,
      canSolveItself,
      isFatal,
      actions.map { it.text },
      actions.map { FixAction(it.text, it.isRepeatable) },
      seamlessReconnectImpossible,
      problemId,
    )
  }

  fun invokeFix(request: ProblemFixExecute) {
    val currentFixes = fixReferences[(request.uid % 2).toInt()]
    val actualFix = if (currentFixes == null) {
      null
    }
    else {
      if (currentFixes.actions != null) currentFixes.actions.getOrNull(request.action) else null
    }
    // The fix runs only when the request's id equals the id stored in the slot and the action
    // index is in range. Any other request is logged as stale and does nothing.
    if (currentFixes == null || request.uid != currentFixes.uid || actualFix == null) {
      Logger.info("Client for $targetEnvironment requested execution of a stale fix $request with current fixes $currentFixes")
    }
    else actualFix.invoke()
  }

  fun reportProblemWithFixes(
    message: String,
    actions: List<ProblemFix>,
    seamlessReconnectImpossible: Boolean = false,
    problemId: String? = null,
  ) {
    // Bias 0 stores these fixes in slot 0. The report is neither self-solving nor fatal.
    sendProblem(problemWithFixes(message, 0, false, false, seamlessReconnectImpossible, problemId, actions))
  }

  fun reportProgressProblem(
    message: String,
  ) {
    sendProblem(ProblemReport.progressProblem(message))
  }

  fun reportNonFatalProblem(
    message: String,
  ) {
    sendProblem(ProblemReport.nonFatalProblem(message))
  }

  fun clearToolboxIssue() {
    // Clears only the Toolbox side, so a plugin issue can still appear in issueFlow.
    issueFromTbx.value = null
  }

  private data class FixReferenceHolder(val uid: Long, val actions: List<() -> Unit>)
}
