/*
 * Builds a live, ordered list of installed tools by combining the tool model with settings. Tools
 * named in the saved ordering come first, in that order; ids missing from the model are skipped.
 * The remaining tools follow, and hidden tools are dropped unless settings enable showing them.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.StateFlow

fun ToolManager.getOrderedTools(settingsManager: SettingsManager): StateFlow<List<Pair<ChannelId, ChannelState>>> {
    return combineStates(this.model, settingsManager.settings) { model, settings ->
        val result = mutableListOf<Pair<ChannelId, ChannelState>>()

        // preserve the order of tools in settings
        settings.ordering.installed.distinct().mapNotNullTo(result) { channelId ->
            model[channelId]?.let { channelId to it }
        }

        // Unordered tools are sorted by id, then stably by install time, so tools with the same
        // install time keep id order.
        result += model.filterKeys { preservedChannelId ->
            preservedChannelId !in settings.ordering.installed
        }.map { (channelId, channelState) ->
            channelId to channelState
        }.sortedBy {
            it.first.value
        }.sortedBy {
            it.second.channel.history.installedAt
        }


        result.filter {
            settings.internal.showHiddenTools || !it.second.tool.hidden
        }
    }
}
