/*
 * Builds a function over (ProjectId, deferred) entries that returns null for the entry holding the
 * given deferred. Any other deferred is returned unchanged.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.Deferred

private fun otherOpeningProject(openProjectDeferred: Deferred<RecentProjectsResponse.OpenProjectError>): (ProjectId, Deferred<RecentProjectsResponse.OpenProjectError>) -> (Deferred<RecentProjectsResponse.OpenProjectError>?) {
  return { _, deferred -> if (deferred == openProjectDeferred) null else deferred }
}
