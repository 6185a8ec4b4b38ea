/*
 * Lists the standard states, each with a fixed reachability passed to its constructor. Active,
 * Unhealthy and PreparingTool are the only reachable ones, so only they return true from
 * isReachable.
 */
package com.jetbrains.toolbox.api.remoteDev.states;

/** The states the application knows, with their own labels and colours. */
public enum StandardRemoteEnvironmentState implements RemoteEnvironmentState {
  Active(true),
  Unhealthy(true),
  Error(false),
  Unreachable(false),
  Hibernated(false),
  Hibernating(false),
  Restarting(false),
  Initializing(false),
  Activating(false),
  Inactive(false),
  Created(false),
  Deleting(false),
  Deleted(false),
  Failed(false),
  FailedToStart(false),
  PreparingTool(true);

  private final boolean reachable;

  StandardRemoteEnvironmentState(boolean reachable) { this.reachable = reachable; }

  @Override
  public boolean isReachable() { return reachable; }
}
