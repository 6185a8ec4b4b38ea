/*
 * Implements DevcontainerProject as a plain holder: the id, name and three status flows arrive
 * already built from the caller. Launching is delegated to the launcher together with the wrapped
 * devcontainer. The class adds no state of its own, so every status change comes from the injected
 * flows.
 */
package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.ContainerStatus
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.Details
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.ToolboxAgentStatus
import kotlinx.coroutines.flow.StateFlow

internal class DevcontainerProjectImpl(
  override val id: String,
  override val name: String,
  override val details: StateFlow<Details>,
  override val containerStatus: StateFlow<ContainerStatus>,
  override val toolboxAgentStatus: StateFlow<ToolboxAgentStatus>,
  private val devcontainer: Devcontainer,
  private val devcontainerLauncher: DevcontainerLauncher
) : DevcontainerProject {

  /**
   * Suspends until the launcher returns; nothing is caught here, so its exceptions reach the
   * caller.
   */
  override suspend fun launch() {
    devcontainerLauncher.launch(devcontainer)
  }
}
