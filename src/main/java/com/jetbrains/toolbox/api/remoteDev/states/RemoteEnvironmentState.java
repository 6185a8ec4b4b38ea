package com.jetbrains.toolbox.api.remoteDev.states;

/**
 * The state of a remote environment as its provider reports it: one of the standard states or a
 * provider's own state.
 */
public sealed interface RemoteEnvironmentState
    permits StandardRemoteEnvironmentState, CustomRemoteEnvironmentState, CustomRemoteEnvironmentStateV2 {
  /** Whether the application may connect to the environment in this state. */
  boolean isReachable();

  /** Whether this state is shown instead of the connection's state. */
  default boolean isPriorityShow() { return false; }
}
