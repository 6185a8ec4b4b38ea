/*
 * A composite manager that hands each operation to one of two inner managers, chosen by the
 * counterpart's type, and presents their models as a single map. Callbacks that take a build first
 * map the build to its compatible counterpart, then pick the manager by the same rule. This class
 * holds no state of its own apart from the lazily built model.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

/**
 * Routes each counterpart to the manager of its kind: Fleet builds to the Fleet manager, every
 * IntelliJ client to the IntelliJ manager. The model joins both managers' channels.
 */
class ToolCounterpartManagerImpl(
    private val fleetCounterPartManager: ToolCounterpartManager,
    private val ideaCounterpartManager: ToolCounterpartManager,
) : ToolCounterpartManager {
    /**
     * The merged model is built on first access, so the inner models are read only then. With `+`,
     * an id that is present in both maps keeps the IntelliJ manager's state, because the
     * right-hand map wins.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>> by lazy {
        listOf(fleetCounterPartManager.model, ideaCounterpartManager.model).combineStates { (fleet, idea) -> fleet + idea }
    }

    /**
     * Only the Fleet subtype goes to the Fleet manager; any other counterpart goes to the IntelliJ
     * manager.
     */
    private fun managerFor(counterpart: ToolCounterpart): ToolCounterpartManager =
        if (counterpart is ToolCounterpart.Fleet) fleetCounterPartManager else ideaCounterpartManager

    /**
     * Example: a build whose compatible counterpart is Fleet is sent to the Fleet manager. The
     * four build callbacks below all route through this overload.
     */
    private fun managerFor(build: ToolCounterpart.Build): ToolCounterpartManager =
        managerFor(ToolCounterpart.compatibleToolCounterpart(build))

    /**
     * The chosen manager's answer is returned unchanged, null included.
     */
    override suspend fun install(counterpart: ToolCounterpart): Pair<Boolean, ChannelId>? = managerFor(counterpart).install(counterpart)

    override suspend fun cancel(counterpart: ToolCounterpart) = managerFor(counterpart).cancel(counterpart)

    override suspend fun onInstall(build: ToolCounterpart.Build) = managerFor(build).onInstall(build)

    override suspend fun onUpdate(build: ToolCounterpart.Build) = managerFor(build).onUpdate(build)

    override suspend fun onUpdateToSkipped(build: ToolCounterpart.Build) = managerFor(build).onUpdateToSkipped(build)

    override suspend fun onDowngrade(build: ToolCounterpart.Build) = managerFor(build).onDowngrade(build)

    override suspend fun getToolBuild(counterpart: ToolCounterpart): ToolBuild? = managerFor(counterpart).getToolBuild(counterpart)

    override fun findTool(counterpart: ToolCounterpart): ChannelId? = managerFor(counterpart).findTool(counterpart)
}
