/*
 * Launches a recent project with its default method as a suspend function object, setting the
 * shared opening state to true while the view model call runs and back to false when it returns.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.recents.RecentProjectsState
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel

class RecentProjectLaunch(private val model: RecentsViewModel,
                          private val project: RecentProjectsState.Project,
                          private val onProjectLaunched: (SafeProjectLauncher.Result) -> Unit,
                          private val opening: MutableState<Boolean>) : suspend () -> Unit {

  override suspend fun invoke() {
    opening.value = true
    val result: SafeProjectLauncher.Result? = model.launchProjectWithDefaultMethod(project.projectId)
    opening.value = false
    // A null result skips the callback, so onProjectLaunched runs only when the launch yields a
    // result.
    result?.let(onProjectLaunched)
  }

}
