package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.StateFlow

/**
 * A base [ToolCounterpartManager] backed by a [ToolManager].
 *
 * On install, update, update to a skipped version and downgrade it installs the compatible tool counterpart of the build.
 */
abstract class AbstractToolCounterpartManager(private val toolManager: ToolManager) :
  ToolCounterpartManager {
    /**
     * Taken from the tool manager on first access rather than at construction; later reads return
     * that same flow.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>> by lazy { toolManager.model }

    override suspend fun onInstall(tool: ToolCounterpart.Build) {
        install(tool.compatibleToolCounterpart())
    }

    override suspend fun onUpdate(tool: ToolCounterpart.Build) {
        install(tool.compatibleToolCounterpart())
    }

    override suspend fun onUpdateToSkipped(tool: ToolCounterpart.Build) {
        install(tool.compatibleToolCounterpart())
    }

    /**
     * Downgrades also install the compatible counterpart, so the counterpart follows the build in
     * either direction.
     */
    override suspend fun onDowngrade(tool: ToolCounterpart.Build) {
        install(tool.compatibleToolCounterpart())
    }
}
