/*
 * Works out three visibility flags for each environment and pushes them to it. Callers register
 * status or backend-connection interest and get back an AutoCloseable lifetime that is held in a
 * set for that id. notifyEnvironmentOpened tracks the one opened id. Each registration, close or
 * open change calls refreshEnvironmentVisibility, which reads all three sources and looks up the
 * environment through the manager.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger
import java.util.concurrent.ConcurrentHashMap

class EnvironmentVisibilityManagerImpl(private val devEnvironmentManager: DevEnvironmentManager) : EnvironmentVisibilityManager {
  private val currentlyOpenedEnvironment = MutableStateFlow<DevEnvironmentId?>(null)
  /**
   * These map each id to a set of live lifetimes, and an id counts as active while its set is
   * non-empty. Sets are only emptied, never removed from the map.
   */
  private val statusMap = ConcurrentHashMap<DevEnvironmentId, MutableSet<AutoCloseable>>()
  private val clientMap = ConcurrentHashMap<DevEnvironmentId, MutableSet<AutoCloseable>>()

  override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable {
    val statuses = statusMap.getOrPut(devEnvironmentId) { ConcurrentHashMap.newKeySet() }

    return createVisibilityLifetime(devEnvironmentId, statuses)
  }

  override fun notifyEnvironmentOpened(id: DevEnvironmentId?) {
    val oldId = currentlyOpenedEnvironment.value
    // The old id is refreshed as well so it loses content visibility. For example, switching from
    // A to B refreshes A with isContentVisible false, then B with true.
    currentlyOpenedEnvironment.value = id

    if (oldId != null) {
      refreshEnvironmentVisibility(oldId)
    }

    if (id != null) {
      refreshEnvironmentVisibility(id)
    }
  }

  override fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable {
    val statuses = clientMap.getOrPut(id) { ConcurrentHashMap.newKeySet() }

    return createVisibilityLifetime(id, statuses)
  }

  private fun createVisibilityLifetime(id: DevEnvironmentId, set: MutableSet<AutoCloseable>): AutoCloseable {
    // close removes this exact object, so each notify call counts on its own. Closing it twice
    // only refreshes again.
    val lifetime = object : AutoCloseable {
      override fun close() {
        set.remove(this)

        refreshEnvironmentVisibility(id)
      }
    }

    set.add(lifetime)
    refreshEnvironmentVisibility(id)

    return lifetime
  }

  /**
   * Synchronized so that concurrent refreshes read the three sources and call setVisibility one at
   * a time.
   */
  @Synchronized
  internal fun refreshEnvironmentVisibility(id: DevEnvironmentId) {
    val isStatusVisible = statusMap[id]?.isNotEmpty() ?: false
    val isContentVisible = currentlyOpenedEnvironment.value == id
    val isBackendConnectionRunning = clientMap[id]?.isNotEmpty() ?: false

    val environment = devEnvironmentManager.findEnvironment(id)
    if (environment != null) {
      environment.setVisibility(isStatusVisible, isContentVisible, isBackendConnectionRunning)
    }
    else {
      Logger.warn("Couldn't set the visibility for environment: $id because it doesn't exist")
    }
  }
}
