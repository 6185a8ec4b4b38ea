/*
 * Renders a modal island with the what's-new notes of a tool that is not yet installed, plus an
 * install footer. The view model's state flow drives the screen, and a null state or missing notes
 * makes the navigator go back instead. The footer lags the state: a launched effect copies it into
 * local state so that its removal can be delayed.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import com.jetbrains.toolbox.ui.views.WhatsNewContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.delay
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
fun WhatsNewInAvailableTool(viewModel: WhatsNewInAvailableToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val viewState by viewModel.state.collectAsState()

    // A null state leaves nothing to show, so the screen pops itself and returns before building
    // any UI.
    val currentViewState = viewState ?: run {
        navigator.back()
        return
    }

    val whatsNew = currentViewState.whatsNew

    // Footer shown in the view; follows the view state's footer through the effect below
    var localFooter by remember { mutableStateOf(currentViewState.footer) }
    val modalTitle = ViewTitle(trl("What's New in {{appName}}", "appName" to currentViewState.toolName))
    IslandView(
        title = modalTitle,
        showDivider = currentViewState.footer != null,
        footer = localFooter?.let {
            {
                ToolInstallFooter(
                    viewState = it,
                    onInstall = remember(statisticsManager, viewModel) {
                        { distributionId: DistributionId, uiGenerator: FusEnums.UIGenerator ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.INSTALL
                                generator = uiGenerator
                                tool = distributionId.toolId
                                build = distributionId.buildNumber
                            }
                            viewModel.install()
                        }
                    },
                    onCancel = remember(viewModel) {
                        { buildInfo: ChannelId, _: FusEnums.UIGenerator ->
                            viewModel.cancelInstallation(buildInfo)
                        }
                    }
                )
            }
        },
    ) {
        // Notes can turn null after the island is composed; the content then navigates back and
        // draws nothing.
        if (whatsNew == null) {
            navigator.back()
            return@IslandView
        }
        ScrollableColumn(padding = PaddingValues(2.5.unit)) {
            WhatsNewContent(whatsNew)
        }
    }

    // A change of footer restarts this effect and cancels any pending delay. For example, if the
    // footer goes from A to null and then to B 50 ms later, B shows at once.
    LaunchedEffect(currentViewState.footer) {
        // A removed footer is hidden after a short delay
        if (localFooter != null && currentViewState.footer == null) {
            delay(120)
        }
        localFooter = currentViewState.footer
    }
}
