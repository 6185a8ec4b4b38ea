package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.ToolSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the settings state flow for a backend registered as the given [backend] pair, awaits the first non-null value
 * and returns the resulting [ToolSettings].
 */
internal suspend fun backendSettings(
    rawInterfaces: RawInterfaces,
    scope: CoroutineScope,
    backend: Pair<RemoteChannelId, ToolDescriptionDto>,
): ToolSettings {
    // The manager is bound to the given scope, so its lifetime follows that scope rather than this
    // call.
    val toolSettingsManager = rawInterfaces.getToolSettingsManager(scope)
    // Only the channel id identifies the tool here; the description in the second element is
    // ignored.
    val tool = backend.first.value
    // Suspends until the settings flow yields a non-null value.
    return toolSettingsManager.getSettings(tool).firstNotNull()
}
