/*
 * Queues channel IDs and reconfigures their tools in batches. Constructing it reconfigures every
 * tool once through the configurator.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.intellij.IntelliJConfigurator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

class VmOptionsSynchronizerImpl(
    private val toolManager: ToolManager,
    private val configurator: IntelliJConfigurator,
) : VmOptionsSynchronizer {

    private val channels: BlockingQueue<ChannelId> = LinkedBlockingQueue()

    init {
        toolManager.reconfigureAll(configurator)
    }

    override fun requestSynchronization(channelId: ChannelId) {
        channels.add(channelId)
    }

    override fun synchronize() {
        // drainTo moves the queued IDs into a set, so a channel requested several times is
        // reconfigured once. Requests that arrive during the loop wait for the next call.
        buildSet { channels.drainTo(this) }.forEach { id ->
            toolManager.reconfigure(id, configurator)
        }
    }
}
