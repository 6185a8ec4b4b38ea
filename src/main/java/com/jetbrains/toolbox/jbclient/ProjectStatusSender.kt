/*
 * Relays every per-project status map from the manager into the enclosing producer; collectLatest
 * cancels a send that is still pending once a newer map arrives.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest

internal suspend fun ProducerScope<Map<ProjectId, ProjectStatus>>.sendProjectStatuses(
  manager: ToolProcessManager,
) {
  manager.getStatusPerProject().collectLatest {
    send(it)
  }
}
