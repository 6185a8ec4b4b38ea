/*
 * Builds a welcome screen model for a channel and hands it the first registered helper that
 * applies to that channel's installed tool, or ToolWelcomeScreenHelper.nullHelper when the lookup
 * finds nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModelImpl
import kotlinx.coroutines.CoroutineScope

class WelcomeScreenManagerImpl(
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val helpers: List<ToolWelcomeScreenHelper>,
    private val coroutineScope: CoroutineScope
) : WelcomeScreenManager {
    /**
     * Builds a new model on every call; nothing is cached here.
     */
    override fun getModel(channelId: ChannelId): WelcomeScreenModelImpl =
        WelcomeScreenModelImpl(
            channelId,
            toolManager,
            projectManager,
            getHelper(channelId) ?: ToolWelcomeScreenHelper.nullHelper,
            coroutineScope
        )

    /**
     * Returns the first helper applicable to the tool installed on the given channel, if any.
     */
    fun getHelper(channelId: ChannelId): ToolWelcomeScreenHelper? {
        // Any missing step ends the lookup with null: an unknown channel, no tool instance, or an
        // instance without a tool.
        val channelState = toolManager.model.value[channelId] ?: return null
        val instance = (channelState as State).toToolInstanceOrNull() ?: return null
        val tool = instance.tool ?: return null

        // The order of the helpers list sets priority, so when several helpers apply, the earliest
        // one wins.
        return helpers.firstOrNull { it.isApplicable(tool) }
    }
}
