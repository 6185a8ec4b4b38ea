/*
 * Renders the settings list as a column of optional sections, each drawn only when its view model
 * part and its state slice are both non-null. Account and about-environment cards come first, then
 * additional environment information, then the appearance, tools, proxy, advanced and internal
 * sections. Tools and proxy expansion each use two MutableState flags. A section counts as
 * expanded when either flag is true, and the private toggle helpers always write both flags
 * together so they stay equal after a click.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.views.settings.components.AboutEnvironmentCard
import com.jetbrains.toolbox.ui.views.settings.components.AdditionalEnvironmentInformationSection
import com.jetbrains.toolbox.ui.views.settings.components.AdvancedSection
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.animations.DefaultVerticalExpandTransition
import org.jetbrains.crystal.animations.DefaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.FadeInOut

@Composable
fun ColumnScope.AppSettingsListContent(
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    devEnvironmentViewModel: DevEnvironmentViewModel?,
    toolsExpanded: MutableState<Boolean>,
    toolsExpandedLocal: MutableState<Boolean>,
    proxyExpanded: MutableState<Boolean>,
    proxyExpandedLocal: MutableState<Boolean>,
) {
    if (model != null && selfUpdateModel != null) {
        model.state.collectAsState().apply {
            model.accounts?.let { accountsContentViewModel ->
                value.accounts?.let { accountsViewState ->
                    val lastKnownEnterprise = remember { mutableStateOf(accountsViewState.enterprise) }
                    FadeInOut(visible = accountsViewState.enterprise != null,
                                       enter = DefaultVerticalExpandTransition,
                                       exit = DefaultVerticalShrinkTransition
                    ) {
                        EnterpriseZebraContent(lastKnownEnterprise, accountsContentViewModel)(this)
                    }
                    // Keyed on the enterprise value, so the sync restarts only when that value
                    // changes, not on every recomposition.
                    LaunchedEffect(accountsViewState.enterprise) {
                        syncEnterpriseState(accountsViewState, lastKnownEnterprise)
                    }
                    FadeInOut(visible = accountsViewState.jetBrainsAccount != null,
                                       enter = DefaultVerticalExpandTransition,
                                       exit = DefaultVerticalShrinkTransition
                    ) {
                        JetBrainsAccountContent(accountsViewState, accountsContentViewModel)(this)
                    }
                }
            }
            value.aboutEnvironment?.let { aboutEnvironmentState ->
                AboutEnvironmentCard(aboutEnvironmentState, model::onShowLogFilesClick)
            }
        }
    }
    // Depends only on the dev environment model, so it can appear even when the settings or
    // self-update model is null.
    devEnvironmentViewModel?.additionalInformation?.let { additionalInformation ->
        AdditionalEnvironmentInformationSection(additionalInformation)
    }

    if (model != null && selfUpdateModel != null) {
        // These delegated reads subscribe this block to both state flows, so any new settings or
        // self-update state recomposes the sections below.
        val settings by model.state.collectAsState()
        val selfUpdateState by selfUpdateModel.state.collectAsState()

        model.appearance?.let { appearanceSectionViewModel ->
            settings.appearance?.let { appearanceSectionViewState ->
                AppearanceBehaviorSection(appearanceSectionViewState, appearanceSectionViewModel, settings.advanced, selfUpdateState, selfUpdateModel)
            }
        }

        settings.tools?.let { toolsExpandableViewState ->
            val toolsIsExpanded = toolsExpanded.value || toolsExpandedLocal.value
            ToolsSection(
                toolsExpandableViewState, model.tools,
                remember(toolsExpanded, model) {
                    {
                        toggleToolsSection(model, toolsExpanded, toolsExpandedLocal)
                    }
                }, toolsIsExpanded
            )
        }

        settings.proxy?.let { proxyExpandableViewState ->
            val proxyIsExpanded = proxyExpanded.value || proxyExpandedLocal.value
            ProxySection(
                proxyExpandableViewState, model.proxy,
                remember(proxyExpanded, model) {
                    {
                        toggleProxySection(model, proxyExpanded, proxyExpandedLocal)
                    }
                }, proxyIsExpanded
            )
        }

        settings.advanced?.let { advancedViewState ->
            AdvancedSection(advancedViewState, model.advanced)
        }

        model.internal?.let { internalViewModel ->
            settings.internal?.let { internalViewState ->
                InternalSection(internalViewState, internalViewModel)
            }
        }
    }
}

/**
 * Uses the combined flags as the current state. An expand is reported to model.tools with the
 * MOUSE source only when opening. Both flags are then set to the opposite value. Example: flags
 * false and true give expanded true, nothing is reported, and both become false, so the section
 * closes.
 */
private fun toggleToolsSection(
    model: SettingsViewModel,
    toolsExpanded: MutableState<Boolean>,
    toolsExpandedLocal: MutableState<Boolean>,
) {
    val toolIsExpanded = toolsExpanded.value || toolsExpandedLocal.value
    if (!toolIsExpanded) {
        model.tools.onSectionExpand(FusEnums.UIGenerator.MOUSE)
    }
    toolsExpanded.value = !toolIsExpanded
    toolsExpandedLocal.value = !toolIsExpanded
}

/**
 * Follows the same rule for the proxy section: report only on opening, then set both flags to the
 * negated combined state.
 */
private fun toggleProxySection(
    model: SettingsViewModel,
    proxyExpanded: MutableState<Boolean>,
    proxyExpandedLocal: MutableState<Boolean>,
) {
    val proxyIsExpanded = proxyExpanded.value || proxyExpandedLocal.value
    if (!proxyIsExpanded) {
        model.proxy.onSectionExpand(FusEnums.UIGenerator.MOUSE)
    }
    proxyExpanded.value = !proxyIsExpanded
    proxyExpandedLocal.value = !proxyIsExpanded
}
