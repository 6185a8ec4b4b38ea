/*
 * Turns a Devcontainer into a DevcontainerProject by deriving three read-only state flows with
 * mapState. The sources are the devcontainer's config flow, its inspect-info flow and the agent
 * state from DevcontainerToolboxAgents. Each mapping translates an internal result type into the
 * project API's status types. The project therefore keeps no status of its own. The devcontainer
 * and launcher are passed through so the project can launch it later.
 */
@file:JvmName("DevcontainersManagerImplKt")

package com.jetbrains.toolbox.devcontainers.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.devcontainers.ConfigParseResult
import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.InspectContainerResult
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents.State
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerLauncher
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.ContainerStatus
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.Details
import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject.ToolboxAgentStatus

internal fun createDevcontainerProject(
  devcontainer: Devcontainer,
  devcontainerLauncher: DevcontainerLauncher,
  devcontainerToolboxAgents: DevcontainerToolboxAgents,
): DevcontainerProject {
  return DevcontainerProjectImpl(
    id = devcontainer.id,
    name = devcontainer.presentableName,
    details = devcontainer.config.mapState {
      // Initial maps to Unknown rather than Unavailable, so consumers can tell "not parsed yet"
      // apart from "cannot be determined".
      when (it) {
        ConfigParseResult.Initial -> Details.Unknown
        is ConfigParseResult.Success -> {
          // A successful parse with null connectionParams falls through the elvis operator to
          // Unavailable; only non-null params yield Retrieved with path, product code and build
          // number.
          it.content.connectionParams?.run {
            Details.Retrieved(projectPath, productCode, buildNumber)
          } ?: Details.Unavailable
        }

        // Every failure variant collapses into Unavailable. This when is an expression with no
        // else branch, so a new result variant must be handled here before it compiles.
        ConfigParseResult.InspectionFailed, is ConfigParseResult.InvalidConfiguration, is ConfigParseResult.ParsingError -> Details.Unavailable
      }
    },
    containerStatus = devcontainer.inspectInfo.mapState {
      when (it) {
        InspectContainerResult.Initial -> ContainerStatus.Initial
        is InspectContainerResult.Success -> if (it.content.state.isRunning) {
          ContainerStatus.Running
        } else {
          ContainerStatus.Stopped
        }

        is InspectContainerResult.Failed -> ContainerStatus.Unavailable
      }
    },
    toolboxAgentStatus = devcontainerToolboxAgents.getToolboxAgentState(devcontainer).mapState {
      // Deploying and Running are matched with is, so any data they carry is dropped and only the
      // phase reaches the project status.
      return@mapState when (it) {
        State.Initial -> ToolboxAgentStatus.Initial
        is State.Deploying -> ToolboxAgentStatus.Deploying
        is State.Running -> ToolboxAgentStatus.Running
        State.Stopped -> ToolboxAgentStatus.Stopped
      }
    },
    devcontainer = devcontainer,
    devcontainerLauncher = devcontainerLauncher,
  )
}
