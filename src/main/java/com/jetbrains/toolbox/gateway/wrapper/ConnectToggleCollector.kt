/*
 * Pairs the connection toggle with the environment's reachability and runs a ConnectToggleAction
 * for each new pair.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import kotlinx.coroutines.flow.collectLatest

public class ConnectToggleCollector(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) {
  public suspend operator fun invoke() {
    // Only reachability is taken from the state, and collectLatest cancels a still-running action
    // when a newer pair arrives, so the latest pair wins.
    combineStates(
      flow1 = wrapper.connectionToggle,
      flow2 = wrapper.state,
    ) { shouldConnect, state -> shouldConnect to state.isReachable }
      .collectLatest { (shouldConnect, toolboxContainerReachable) ->
        ConnectToggleAction(wrapper).invoke(
          ConnectToggleAction.Params(
            shouldConnect = shouldConnect,
            toolboxContainerReachable = toolboxContainerReachable,
          )
        )
      }
  }
}
