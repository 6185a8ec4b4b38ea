/*
 * Declares a deletion check for a channel state and a hook taking the tool instance being
 * installed.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolCleanupManager {

    suspend fun toBeDeleted(state: ChannelState): Boolean

    suspend fun postInstallHook(toolToBeInstalled: ToolInstance)

}
