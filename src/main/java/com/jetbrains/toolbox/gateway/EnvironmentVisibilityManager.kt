package com.jetbrains.toolbox.gateway

/**
 * Tracks which environments have a visible status, are opened, or have a running backend connection.
 */
interface EnvironmentVisibilityManager {
  /**
   * The status counts as visible until the returned handle is closed.
   */
  fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable

  fun notifyEnvironmentOpened(id: DevEnvironmentId?)

  fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable
}
