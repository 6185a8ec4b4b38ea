/*
 * Decides whether a local JetBrains Client, or another tool able to act as one, already serves an
 * IntelliJ counterpart's build, and installs a client when none does. install and getClient search
 * the tool manager's live channel states, while findTool searches the inherited model. Both filter
 * candidates with isCompatibleWith and rank them with compatibleToolPriority through
 * bestCompatible. Installs are serialized by one mutex, so the lookup is repeated inside the lock.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.clientExtension
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class IntelliJToolCounterpartManager(
    private val toolManager: ToolManager,
    private val clientBuildInfoProvider: ClientBuildInfoProvider
) : AbstractToolCounterpartManager(toolManager) {

    /**
     * Shared by all install calls on this instance, so installs run one at a time and each waiting
     * caller re-checks before installing.
     */
    private val installMutex = Mutex()

    /**
     * Returns null for non-IntelliJ counterparts. Otherwise the Boolean is true only when this
     * call started a new install, paired with the channel that serves the build.
     */
    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? {
        if (tool !is ToolCounterpart.IntelliJToolCounterpart) return null

        // Fast path outside the lock: an existing compatible channel is returned without waiting
        // for other installs.
        val client = getClient(tool)?.key
        if (client != null) {
            Logger.info("Local counterpart $tool is already installed (channelId=$client)")
            return false to client
        }
        Logger.info("Install local counterpart $tool")
        return installMutex.withLock {
            // Another install may have finished while waiting for the lock
            val clientAfterWaitingForMutex = getClient(tool)?.key
            if (clientAfterWaitingForMutex != null) {
                false to clientAfterWaitingForMutex
            } else {
                true to
                        toolManager.install(
                            WellKnownApplications.jetBrainsClient,
                            tool.build.value,
                            tool.build,
                            source = InstallSource.InstalledAutomatically
                        )
            }
        }
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        val channel = findTool(tool)
        if (channel != null) {
            toolManager.cancel(channel)
        }
    }

    override suspend fun getToolBuild(tool: ToolCounterpart) = clientBuildInfoProvider.getBuild(tool)

    override fun findTool(tool: ToolCounterpart): ChannelId? =
        model.value.entries.bestCompatible(tool) { it.value }?.key

    /**
     * Reads each channel's state value at call time, so the answer reflects the manager's current
     * state rather than the inherited model.
     */
    private fun getClient(tool: ToolCounterpart): Map.Entry<ChannelId, StateFlow<State>>? =
        toolManager.state.entries.bestCompatible(tool) { (_, state) -> state.value }

    companion object {

        /**
         * On a tie, the first match in iteration order wins, because minByOrNull keeps the
         * earliest smallest key. For example, an idle other tool (priority 1) and an idle
         * JetBrains Client (priority 0) with the same build give the client.
         */
        internal fun <T> Iterable<T>.bestCompatible(tool: ToolCounterpart, toState: (T) -> State): T? =
            filter { toState(it).isCompatibleWith(tool) }.minByOrNull { compatibleToolPriority(toState(it)) }

        internal fun compatibleToolPriority(state: State) = when {
            // Prioritizing idle JetBrains Clients
            state.tool.toolId == WellKnownApplications.jetBrainsClient && state is ChannelState.Idle -> 0
            // Then any idle tool
            state is ChannelState.Idle -> 1
            // Then JetBrains Clients
            state.tool.toolId == WellKnownApplications.jetBrainsClient -> 2
            // Other tools last
            else -> 3
        }

        /**
         * Non-IntelliJ counterparts are never compatible. An idle channel matches on its installed
         * build only if it is a JetBrains Client or a non-Fleet tool with a client launch command.
         * Any channel with a target build matches when that target's id equals the counterpart
         * build, such as a client still installing it.
         */
        internal fun State.isCompatibleWith(toolCounterpart: ToolCounterpart): Boolean {
            val tool = this.tool
            val intelliJ = toolCounterpart as? ToolCounterpart.IntelliJToolCounterpart ?: return false
            if (tool.toolId == WellKnownApplications.jetBrainsClient ||
                (tool.toolId != WellKnownApplications.fleet &&
                        tool.clientExtension?.clientLaunchCommand != null)) {
                if (this is ChannelState.Idle && tool.buildNumber == intelliJ.build) return true
            }
            return this is ChannelState.HasTargetBuild && this.build.build.id == intelliJ.build
        }

    }

}
