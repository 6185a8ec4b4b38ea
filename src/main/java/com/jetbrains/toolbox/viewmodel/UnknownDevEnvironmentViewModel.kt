/*
 * Supplies a fixed view model for a dev environment shown as unknown, built only from its id and
 * an I18n translator. Its state flow holds one error-state view named Unknown, with no icon,
 * actions or bandwidth data. Every other optional member is empty or null.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.UnknownBackgroundColors
import com.jetbrains.toolbox.gateway.UnknownIslandColors
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

class UnknownDevEnvironmentViewModel(id: DevEnvironmentId, i18n: I18n) : DevEnvironmentViewModel {
    override val additionalInformation: Map<LocalizableString, String> = emptyMap()
    /**
     * Always null, produced by the getter on each read.
     */
    override val renameCallback: ((name: String) -> Unit)?
        get() = null
    /**
     * SingleStateFlow holds one value built at construction. The provider id comes from
     * id.providerId, and the name is translated once through i18n, while the description text goes
     * through trl.
     */
    override val state: StateFlow<RemoteEnvironmentViewState> = SingleStateFlow(
        RemoteEnvironmentViewState(
            id = id,
            devEnvironmentProviderId = id.providerId,
            name = i18n.tr("Unknown"),
            icon = null,
            environmentState = StandardRemoteEnvironmentState.Error,
            bandwidthUsage = emptyFlow(),
            agentState = StandardAgentState.Error,
            description = EnvironmentDescription.General(trl("Unknown environment")),
            actions = SingleStateFlow(emptyList()),
            backgroundColors = UnknownBackgroundColors,
            islandColors = UnknownIslandColors,
        )
    )
    override val viewConfig: ViewContentConfig? = null

    /**
     * Returns an empty list without suspending, so callers see no features.
     */
    override suspend fun getFeatures(): List<DevEnvironmentFeature> {
        return emptyList()
    }
}
