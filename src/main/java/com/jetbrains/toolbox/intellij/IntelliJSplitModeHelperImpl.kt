/*
 * Decides whether a tool channel offers a split-mode toggle, and turns it on or off by adding or
 * removing a launch argument. Split mode is offered only for an internal active account, a tool
 * with an IntelliJ extension, a build number above 233, and a tool that the remote-development map
 * marks as supported. getSplitModeState returns null when split mode is not offered, otherwise
 * whether the argument is present.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class IntelliJSplitModeHelperImpl(
    private val accountManager: AccountManager,
    availableTools: StateFlow<AvailableTools>,
    coroutineScope: CoroutineScope
) : IntelliJSplitModeHelper {

    private val argName = "splitMode"

    /**
     * Maps each tool id to true when any build of any version supports remote development, where a
     * null flag counts as false. Eager sharing makes value readable at once, but the map is empty
     * until the first emission, so lookups fall back to false.
     */
    private val supportsRemoteDev = availableTools.map {
        it.tools.mapValues { (_, tool) -> tool.versions.asSequence().flatMap { it.builds }.any { it.supportsRemoteDevelopment ?: false } }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    override fun getSplitModeState(channel: Channel, tool: EphemeralTool): Boolean? {
        if (!isSplitModeAvailable(tool)) return null

        return argName in channel.launchArguments
    }

    override fun setSplitModeState(channel: Channel, state: Boolean): Channel {
        return if (state) {
            // Stripping first keeps exactly one copy, e.g. [a, splitMode, splitMode] becomes [a,
            // splitMode].
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments) + argName)
        } else {
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments))
        }
    }

    private fun isSplitModeAvailable(tool: EphemeralTool): Boolean {
        // No active account counts as not internal.
        val isInternalAccount = accountManager.jba.activeAccount.value?.isInternal() ?: false

        if (!isInternalAccount) return false
        if (tool.intellijExtension == null) return false
        if (tool.buildNumber <= BuildNumber("233")) return false
        return supportsRemoteDev.value[tool.toolId] ?: false
    }

    private fun getWithoutSplitMode(list: List<String>): List<String> {
        return list.filterNot { it == argName }
    }
}
