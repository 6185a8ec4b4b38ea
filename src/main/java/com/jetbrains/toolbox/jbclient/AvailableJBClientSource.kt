/*
 * Keeps an observable catalog of client builds keyed by counterpart, and wraps each build as a
 * tool with one version that holds one build and no patches. addBuild inserts or replaces an entry
 * and retain prunes entries. The state flow republishes only the map's values, so collectors see a
 * new collection whenever the map changes.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class AvailableJBClientSource : AvailableToolSource {

    private val _state = MutableStateFlow(emptyMap<ToolCounterpart, ToolWithVersions>())
    override val state: StateFlow<Collection<ToolWithVersions>> = _state.mapState { map -> map.values }

    val registeredCounterparts get() = _state.value.keys

    fun addBuild(counterpart: ToolCounterpart, build: ToolBuild) {
        Logger.debug("Added $counterpart")
        _state.update { old -> old.plus(counterpart to build.convert()) }
    }

    fun retain(counterparts: Collection<ToolCounterpart>) {
        Logger.debug("Retaining only $counterparts")
        val set = counterparts.toSet()
        _state.update { old ->
            if (old.keys.all { set.contains(it) }) old else old.filter { set.contains(it.key) }
        }
    }

    private fun ToolBuild.convert() = ToolWithVersions(
        tool = tool,
        versions = listOf(
            VersionWithBuilds(
                version = version,
                builds = listOf(build)
            )
        ),
        patches = emptySet()
    )
}
