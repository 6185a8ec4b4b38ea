/*
 * Callback for IDE list loading updates: each call replaces the environment's basic contents state
 * with one built from the channel list captured at construction.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.gateway.DevEnvironmentContentsState
import com.jetbrains.toolbox.tools.model.ChannelState

private class IdeListStateLambda(private val wrapper: JavaPluginApiEnvironmentWrapper, private val lastSeenIdeList: List<ChannelState>) : suspend (LoadableState<List<CachedIdeStub>>) -> Unit {

  override suspend operator fun invoke(state: LoadableState<List<CachedIdeStub>>) {
    // The incoming loading state is not read, so every call writes an equal value.
    wrapper.basicEnvironmentState.value = DevEnvironmentContentsState(lastSeenIdeList)
  }
}
