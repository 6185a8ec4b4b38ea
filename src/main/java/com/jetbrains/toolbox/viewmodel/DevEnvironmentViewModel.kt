/*
 * Read-only contract for one remote environment's view model, exposing its observable view state,
 * optional rename, view configuration, extra details and features.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.ViewContentConfig
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironmentViewModel {

    val state: StateFlow<RemoteEnvironmentViewState>

    /**
     * Null when the environment cannot be renamed.
     */
    val renameCallback: ((String) -> Unit)?

    val viewConfig: ViewContentConfig?

    val additionalInformation: Map<LocalizableString, String>?

    suspend fun getFeatures(): List<DevEnvironmentFeature>?
}
