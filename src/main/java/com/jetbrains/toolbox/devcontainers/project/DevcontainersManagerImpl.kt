/*
 * Publishes the devcontainer projects as a state flow, or a flow stuck at Initial when the
 * integration is off. The choice is made once, at construction, from the current settings value
 * and gateway availability. When enabled, every devcontainer list emitted by the watcher is mapped
 * to a Collected state built from cached project instances.
 */
package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.devcontainers.watcher.DevcontainersWatcher
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainersManager
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal class DevcontainersManagerImpl(
  devcontainersWatcher: DevcontainersWatcher,
  private val devcontainerLauncher: DevcontainerLauncher,
  private val devcontainerToolboxAgents: DevcontainerToolboxAgents,
  settingsManager: SettingsManager,
  gatewayServices: GatewayServices,
) : DevcontainersManager {

  // Projects are cached by devcontainer id so each devcontainer keeps one project instance
  private val devcontainerProjects: ConcurrentHashMap<String, DevcontainerProject> =
    ConcurrentHashMap()

  /**
   * settings.value is read a single time here, so toggling enableDevcontainersIntegration later
   * does not switch this manager between the two branches.
   */
  override val state: StateFlow<DevcontainersManager.State> = settingsManager.settings.let {
    val settings = it.value

    if (settings.internal.enableDevcontainersIntegration && gatewayServices.isGatewayIntegrationAvailable()) {
      devcontainersWatcher.state.mapState { devcontainers ->
        DevcontainersManager.State.Collected(devcontainers.map { devcontainer ->
          devcontainerProjects.getOrPut(devcontainer.id) {
            createDevcontainerProject(
              devcontainer,
              devcontainerLauncher,
              devcontainerToolboxAgents
            )
          }
        })
      }
    } else {
      // Nothing here writes to this flow, so it stays at Initial.
      MutableStateFlow(DevcontainersManager.State.Initial)
    }
  }

}
