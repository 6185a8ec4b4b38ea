/*
 * Forwards each project list update to every registered listener, tagged with this environment's
 * id.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub

private class ProjectListUpdateLambda(private val wrapper: JavaPluginApiEnvironmentWrapper) : suspend (LoadableState<List<CachedProjectStub>>) -> Unit {

  override suspend operator fun invoke(projects: LoadableState<List<CachedProjectStub>>) {
    wrapper.remoteProjectListUpdateListeners.forEach {
      // When the state holds no loaded value, listeners receive an empty list instead of null.
      it.onProjectListUpdated(wrapper.id, projects.takeIfValue()?.value ?: emptyList())
    }
  }
}
