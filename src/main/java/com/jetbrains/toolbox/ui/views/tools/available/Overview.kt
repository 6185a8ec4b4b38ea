/*
 * Renders an available tool's detail screen as a two-tab switch, Overview and Versions, driven by
 * the state flows of the tool's meta view model and its versions view model. Install and cancel
 * clicks in either tab log a usage counter and then call the matching view model. Tab changes
 * write the shared selectedTab state and log an OPEN event. A remembered copy of the install
 * footer lags behind the view model's footer, so a footer that is being removed stays visible
 * briefly, and an effect reports the tool as explored when no listed version is installed.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.form.optionalContent
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolOverview
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import kotlinx.coroutines.delay

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.geometry.unit

/**
 * The ordinal of selectedTab is used as the TabSwitch index, and indices map back through
 * ToolOverviewTabs.entries, so the enum order must match the tab list order: Overview first,
 * Versions second.
 */
@Composable
fun Overview(
    toolMeta: AvailableToolMetaViewModel,
    selectedTab: MutableState<ToolOverviewTabs> = mutableStateOf(ToolOverviewTabs.Overview)
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Because state is a delegated property, the click lambdas below read its current value when
    // they run, not the value it had at composition.
    val state by toolMeta.state.collectAsState()
    val toolVersionViewModel = toolMeta.toolVersionsViewModel
    val toolVersionsState by toolVersionViewModel.state.collectAsState()
    // Seeded once from the current footer; after that only the effect at the end updates it, so
    // the rendered footer can trail state.installFooter.
    val localFooter = remember { mutableStateOf(state.installFooter) }

    View(
        title = ViewTitle(state.toolName.notr()),
        contentPadding = PaddingValues(),
        content = {
            val tabNames = listOf(
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Overview"),
                    scrollable = false,
                    contentPadding = PaddingValues(),
                    content = {
                        ToolOverview(
                            toolOverview = state.toolOverview,
                            footerVisible = state.installFooter != null,
                            footer = optionalContent(localFooter.value) { localFooter ->
                                val onInstallClick = { distributionId: DistributionId, uiGenerator: FusEnums.UIGenerator ->
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                        // The event records the tool and the build number of its
                                        // best distribution; the clicked distributionId is passed
                                        // only to install.
                                        action = FusEnums.UIAction.INSTALL
                                        generator = uiGenerator
                                        tool = state.toolOverview.toolId
                                        build = state.toolOverview.bestDistribution.buildNumber
                                    }
                                    toolMeta.install(distributionId)
                                }
                                // Cancellation is requested by the tool id from the current state,
                                // not by the channelId argument.
                                val onCancelClick = { channelId: ChannelId, uiGenerator: FusEnums.UIGenerator ->
                                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                        action = FusEnums.UIAction.CANCEL
                                        generator = uiGenerator
                                        tool = state.toolOverview.toolId
                                        build = state.toolOverview.bestDistribution.buildNumber
                                    }
                                    toolMeta.cancelInstallation(state.toolOverview.toolId)
                                }

                                // The footer gets the non-null local copy handed in by
                                // optionalContent, so it keeps rendering during the removal delay.
                                ToolInstallFooter(
                                    viewState = localFooter,
                                    onInstall = onInstallClick,
                                    onCancel = onCancelClick
                                )
                            })
                    }),
                TabSwitchItemTitleImpl(
                    title = i18n.tr("Versions"),
                    contentPadding = PaddingValues(1.unit),
                    content = {
                        val onCancelClick = remember(toolVersionViewModel) {
                            { toolVersion: ToolVersionUiState, _: FusEnums.UIGenerator ->
                                toolVersion.channelId?.let { channelId ->
                                    toolVersionViewModel.cancel(channelId)
                                }
                                // Ending with Unit makes the lambda return Unit whether or not
                                // channelId is null, instead of whatever let yields.
                                Unit
                            }
                        }
                        val onInstallClick = remember(statisticsManager, toolVersionViewModel) {
                            { toolVersion: ToolVersionUiState, uiGenerator: FusEnums.UIGenerator, tryInjectUnmanaged: Boolean ->
                                statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                                    action = FusEnums.UIAction.INSTALL
                                    generator = uiGenerator
                                    tool = toolVersion.toolId
                                    // Marks installs started from the versions grid; installs from
                                    // the Overview tab log no source.
                                    source = FusEnums.UISource.TOOL_VERSIONS
                                    build = toolVersion.buildNumber
                                }
                                // The tryInjectUnmanaged flag comes straight from the grid's
                                // callback.
                                toolVersionViewModel.install(
                                    toolVersion.distributionId,
                                    toolVersion.toolName,
                                    tryInjectUnmanaged
                                )
                            }
                        }

                        ToolVersionsGrid(toolVersionsState.versions, onCancelClick, onInstallClick)
                    })
            )
            val onSelectedIndex = selectedTab.value.ordinal

            val eventGeneratorContextStub = remember(selectedTab, statisticsManager) {
                { ind: Int, _: EventGenerator ->
                    selectedTab.value = ToolOverviewTabs.entries[ind]
                    // The tab is computed after the assignment above, so it describes the newly
                    // selected tab; any index other than Overview's is logged as VERSIONS.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        tab = if (selectedTab.value == ToolOverviewTabs.Overview) {
                            FusEnums.UITab.OVERVIEW
                        } else {
                            FusEnums.UITab.VERSIONS
                        }
                    }
                }
            }

            TabSwitch(tabNames,
                selectedTabIndex = onSelectedIndex,
                onSelectionChanged = eventGeneratorContextStub,
                modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit))
        })

    // Restarts on every new versions state. all is true for an empty list, so with no versions at
    // all the tool is still reported as explored.
    LaunchedEffect(toolVersionsState) {
        if (toolVersionsState.versions.all { !it.isInstalled }) {
            toolMeta.explored()
        }
    }
    // Restarts whenever the view model's footer changes. If the footer goes from shown to null,
    // the local copy is cleared only after 120 ms. If a new footer arrives within that time, the
    // running effect is cancelled and the new value is applied at once, so the latest footer
    // always wins.
    LaunchedEffect(state.installFooter) {
        // keep showing the previous footer briefly before removing it
        if (localFooter.value != null && state.installFooter == null) {
            delay(120L)
        }
        localFooter.value = state.installFooter
    }
}
