/*
 * Links Fleet tool counterparts to installed channels and to installable builds from the
 * available-tools catalogue. The install method first calls findTool, which scans the inherited
 * model's channel states and turns each Fleet channel into a Fleet counterpart by build number.
 * Only when nothing matches does install resolve a build through getToolBuild and pass it to the
 * tool manager. The cancel method reuses the same lookup.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

class FleetToolCounterpartManager(
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>
) : AbstractToolCounterpartManager(toolManager) {

  override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? {
    // An existing channel means the tool is already present, so nothing is installed
    findTool(tool)?.let {
      return false to it
    }
    val toolBuild = getToolBuild(tool) ?: return null
    // The true flag marks a new install, paired with the channel that the tool manager returns.
    return true to toolManager.install(toolBuild)
  }

  override suspend fun cancel(tool: ToolCounterpart) {
    findTool(tool)?.let { toolManager.cancel(it) }
  }

  override fun findTool(tool: ToolCounterpart): ChannelId? {
    // The first matching entry in iteration order wins, so two channels with the same Fleet build
    // give only one of them.
    return model.value.entries.firstOrNull { (_, state) ->
      fromChannelState(state) == tool
    }?.key
  }

  override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
    // Counterparts of any other kind never resolve to a build, so install returns null for them.
    if (tool !is ToolCounterpart.Fleet) return null
    val fleet = availableTools.value.tools[WellKnownApplications.fleet] ?: return null
    // Flattens every version into (version, build) pairs and keeps the first build whose id equals
    // the requested build, along with the version that owns it.
    val versionAndBuild = fleet.versions
      .flatMap { version ->
        version.builds.map { version.version to it }
      }
      .firstOrNull { (_, build) ->
        build.id == tool.build
      } ?: return null
    return ToolBuild(
      fleet.tool,
      versionAndBuild.first,
      versionAndBuild.second
    )
  }

  private fun fromChannelState(state: ChannelState): ToolCounterpart? {
    if (state.tool.toolId == WellKnownApplications.fleet) {
      return ToolCounterpart.Fleet(
        state.tool.buildNumber
      )
    }
    // Channels of other tools map to null, which never equals the non-null counterpart that
    // findTool compares against.
    return null
  }
}
