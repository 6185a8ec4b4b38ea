package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import kotlinx.coroutines.CoroutineScope

/** Makes the project lists: this machine's, a remote environment's, and the recent projects. */
interface ProjectViewManager {
  fun localProjectList(): ProjectListViewModel

  fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel

  fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel
}
