/*
 * Converts each channel-state map into a set of ChannelData and forwards it downstream, with one
 * downstream emission for each upstream map. For each kept channel it takes the channel id, tool
 * name, build number, installation directory and expanded logs directory.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.getCurrentDefaultConfigDirectories
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.viewmodel.tools.impl.FrontendToolCleanupViewModelImpl.ChannelData
import kotlinx.coroutines.flow.FlowCollector

// Keeps only the channels of the JetBrains Client frontend tool
internal class ChannelDataMapCollector(
    private val downstream: FlowCollector<Set<ChannelData>>,
) : FlowCollector<Map<ChannelId, ChannelState>> {
    override suspend fun emit(value: Map<ChannelId, ChannelState>) {
        // A map with no matching channels still forwards an empty set downstream.
        downstream.emit(value.mapNotNull { (channelId, channelState) ->
            if (channelState.tool.toolId != WellKnownApplications.jetBrainsClient) return@mapNotNull null

            ChannelData(
                channelId,
                channelState.tool.toolName,
                channelState.tool.buildNumber,
                channelState.channel.installationDirectory,
                (channelState as State).getCurrentDefaultConfigDirectories()?.logs?.value?.expanded
            )
        }.toSet())
    }
}
