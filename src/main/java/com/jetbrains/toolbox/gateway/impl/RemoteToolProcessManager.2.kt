package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

suspend fun ToolProcessManager.getRemoteDevStatus(channelId: String): Flow<List<ToolRemoteDevStatus>> {
  val processesFlow = getProcessesForChannel(channelId)
  // A new process list cancels the combine over the previous one, so statuses of processes that
  // are gone stop being emitted.
  return processesFlow.transformLatest { processes ->
    // combine over no flows never emits, so an empty process set yields an empty list directly
    emitAll(processes.map {
      // States without a remote-dev status become null and are filtered out, so the list can be
      // shorter than the process list.
      it.getState().map { state ->
        (state as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus
      }
    }.takeIf { it.isNotEmpty() }?.let { flows -> combine(flows) { it.filterNotNull() } } ?: SingleStateFlow(emptyList()))
  }
}
