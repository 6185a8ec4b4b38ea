/*
 * Implements the visibility manager with no effect: both notifications return an AutoCloseable
 * whose close does nothing.
 */
package com.jetbrains.toolbox.gateway

class DummyEnvironmentVisibilityManager : EnvironmentVisibilityManager {
  override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId) = AutoCloseable { }

  override fun notifyEnvironmentOpened(id: DevEnvironmentId?) {
    // Nothing here
  }

  override fun notifyBackendConnection(id: DevEnvironmentId) = AutoCloseable { }
}
