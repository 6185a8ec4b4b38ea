/*
 * Adapts a single DevEnvironment and its provider into a RemoteEnvironmentViewState flow for the
 * UI. A coroutine started in init follows the agent's raw interfaces and feeds two private flows:
 * environment info and the installed tools count. Those flows are combined with the environment's
 * own state, agent state, description and name. Each combined snapshot is turned into a view state
 * that adds the provider's icon and colors, bandwidth usage, mapped actions and a low-resources
 * warning. The rename callback, view config, extra information and features are passed through
 * from the environment.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.checkAgainst
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.platform.SystemRequirements
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.ui.images.getImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DevEnvironmentViewModelImpl(
    private val provider: DevEnvironmentProvider,
    private val environment: DevEnvironment,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    private val providerViewManager: ProviderViewManager,
    private val coroutineScope: CoroutineScope,
    private val i18n: I18n,
) : DevEnvironmentViewModel {

    /**
     * Both start as null until the agent's raw interfaces deliver values, so the UI sees "unknown"
     * rather than zero.
     */
    private val environmentInfo = MutableStateFlow<EnvironmentDto?>(null)
    private val environmentInstalledToolsNumber = MutableStateFlow<Int?>(null)

    init {
        // Follow the agent's raw interfaces to keep environment info and installed tools count up to date
        coroutineScope.launch {
            // collectLatest is required because the inner collect of the tools count can keep
            // running; a new rawInterfaces emission cancels it and starts over on the new
            // interfaces.
            environment.rawInterfaces.collectLatest { rawInterfaces ->
                environmentInfo.value = rawInterfaces?.settingsService?.getEnvironmentInfo()
                // When rawInterfaces is null, environment info is cleared but the tools count
                // keeps its last value.
                rawInterfaces?.let {
                    it.remoteToolService.getInstalledToolsNumber().collect { installedToolsNumber ->
                        environmentInstalledToolsNumber.value = installedToolsNumber
                    }
                }
            }
        }
    }

    /**
     * Recomputes the whole view state whenever any of the six source flows emits, so every field
     * reflects the latest value of each source.
     */
    override val state = combineStates(
        environment.state,
        environment.agentState,
        environment.descriptionState,
        environment.name,
        environmentInfo, environmentInstalledToolsNumber
    ) { envState, agentState, description, name, envInfo, installedToolsNumber ->
        DevEnvironmentSnapshot(
            environment = envState,
            agent = agentState,
            description = description,
            name = name
        ).toViewState(envInfo, installedToolsNumber)
    }

    /**
     * Inside this extension, environment and name refer to the snapshot's fields, so the outer
     * class's environment is reached through the qualified this.
     */
    private fun DevEnvironmentSnapshot.toViewState(
        environmentInfo: EnvironmentDto?,
        installedToolsNumber: Int?,
    ) =
        RemoteEnvironmentViewState(
            id = this@DevEnvironmentViewModelImpl.environment.id,
            devEnvironmentProviderId = provider.id,
            name = name,
            icon = provider.icon?.let { getImage(it) },
            environmentState = environment,
            bandwidthUsage = providerViewManager.settingsGatedBandwidthModel(this@DevEnvironmentViewModelImpl.environment.transportStats),
            agentState = agent,
            description = description,
            actions = this@DevEnvironmentViewModelImpl.environment.actions.mapState { it.map { ActionModel.fromActionDescription(it, i18n) } },
            backgroundColors = provider.backgroundColors,
            lowResourcesWarning = installedToolsNumber?.let {
                // The warning is only computed when both the tools count and systemInfo are known,
                // otherwise it is null; for example, a count of 0 passes hasInstalledTools = false
                // and a count of 3 passes true.
                environmentInfo?.systemInfo?.checkAgainst(
                    hasInstalledTools = it > 0,
                    requirements = SystemRequirements.Remote
                )
            },
            islandColors = provider.islandColors,
        )

    /**
     * A getter rather than a stored value, so isRenameable is read again on every access.
     */
    override val renameCallback: ((name: String) -> Unit)?
        get() = if (environment.isRenameable) {
            {
                environment.setName(it)
            }
        } else {
            null
        }

    /**
     * Read once at construction; later changes on the environment are not picked up by this
     * property or by additionalInformation.
     */
    override val viewConfig: ViewContentConfig? = environment.viewContentConfig

    override val additionalInformation: Map<LocalizableString, String>? = environment.additionalInformation

    override suspend fun getFeatures(): List<DevEnvironmentFeature>? {
        return environment.getFeatures()
    }
}
