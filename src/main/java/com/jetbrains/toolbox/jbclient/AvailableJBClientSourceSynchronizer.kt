/*
 * Keeps the available client source in step with the client builds in the tool manager's model.
 * The counterparts set is rebuilt from the model and always includes one fixed build. Two
 * coroutines call update: one on each new set, and one each time a refresh starts, which
 * re-fetches every build. A mutex serializes update, which adds the builds it finds and then drops
 * any counterpart no longer in the set.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AvailableJBClientSourceSynchronizer(
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val availableJbClientSource: AvailableJBClientSource,
    toolManager: ToolManager,
    applicationsRefresher: ApplicationsRefresher,
    coroutineScope: CoroutineScope
) {
    // Client build that is always part of the counterparts
    private val someClient = ToolCounterpart.JBClient(BuildNumber("233.6745.305"))

    internal val counterparts: StateFlow<Set<ToolCounterpart.JBClient>> = toolManager.model
        .mapState(::mapCounterparts)

    private val mutex = Mutex()

    init {
        coroutineScope.launch {
            // collectLatest cancels an update still running when a newer set arrives.
            counterparts.collectLatest { tools -> update(tools) }
        }
        coroutineScope.launch {
            // Only a switch to true starts a full refresh of all current counterparts.
            applicationsRefresher.isRefreshing
                .filter { it }
                .collectLatest { update(counterparts.value, updateAll = true) }
        }
    }

    internal suspend fun update(allTools: Set<ToolCounterpart>, updateAll: Boolean = false) {
        // Stops the two collectors from interleaving their adds and retains.
        mutex.withLock {
            // With A registered and B not, only B is looked up unless updateAll is set.
            val tools = if (updateAll) {
                allTools
            } else {
                allTools
                    .filter { !availableJbClientSource.registeredCounterparts.contains(it) }
            }
            // A tool whose getBuild returns null is skipped and not added.
            for (tool in tools) {
                clientBuildInfoProvider
                    .getBuild(tool)
                    ?.also { availableJbClientSource.addBuild(tool, it) }
            }
            // Runs after the adds, so entries missing from allTools are removed.
            availableJbClientSource.retain(allTools)
        }
    }

    /**
     * Map keys are ignored, and toSet merges entries with equal build numbers.
     */
    private fun mapCounterparts(model: Map<*, ChannelState>) =
        model.values
            .filter { it.tool.toolId == WellKnownApplications.jetBrainsClient }
            .map { ToolCounterpart.JBClient(it.tool.buildNumber) }
            .plus(someClient)
            .toSet()
}
