/*
 * Holds an immutable snapshot from which a provider's page is drawn. It covers the provider's
 * environments and hints, its loading status, the new environment page, account switching, colors
 * and plugin details. Apart from actions, every field is a fixed value, so any change produces a
 * new copy. actions is a flow that updates independently.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow

/**
 * A null accountDropdownField, replacementPage or plugin means that part is absent for this
 * provider. equals compares the actions flow by the flow's own equality, not by its current list.
 */
data class ProviderViewState(
    val id: DevEnvironmentProviderId,
    val name: String,
    val canCreateNewEnvironment: Boolean,
    val isLoading: Boolean,
    val loadingEnvironmentsDescription: LocalizableString,
    val environments: List<RemoteEnvironmentViewState>,
    val environmentHints: List<EnvironmentHintViewState>,
    val noEnvironmentsContent: NoEnvironmentsContent,
    val newEnvironmentPage: UiPage,
    /**
     * Component for switching between accounts for this provider.
     */
    val accountDropdownField: AccountDropdownField?,
    val replacementPage: GatewayUiPageViewModel?,
    val actions: StateFlow<List<ActionModel>>,
    val backgroundColors: BackgroundColors,
    val islandColors: ThemeColor,
    /**
     * Whether the "New Environment" section is expanded.
     */
    val newEnvironmentPageExpanded: Boolean,
    /**
     * When > 0, the "New Environment" form should behave as busy.
     */
    val newEnvironmentFormBusyExtensionTime: Duration,
    val plugin: InstalledPluginViewState?,
)
