/*
 * Shows the "What's New" panel for an installed tool, built from state collected from the view
 * model's flow. If that state, or its whatsNew content, is null, the view navigates back instead.
 * When the state has a footer, three callbacks are passed to ToolUpdateFooter. Each one logs a
 * usage-statistics event with the action, the triggering UI generator, the tool id and build, then
 * calls the matching view-model method. Only the skip callback also leaves the view.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import com.jetbrains.toolbox.ui.views.WhatsNewContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.optionalContent
import com.jetbrains.toolbox.ui.components.layout.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
internal fun WhatsNewInInstalledTool(viewModel: WhatsNewInInstalledToolViewModel) {
    val statisticsManager = LocalStatisticsManager.current

    val navigator = LocalNavigator.current

    // A null state makes the function call back() and return at once, so nothing below runs
    // without a state.
    val state = viewModel.state.collectAsState().value ?: return LocalNavigator.current.back()

    val whatsNew = state.whatsNew

    val title = ViewTitle(trl("What's New in {{appName}}", "appName" to state.toolName))

    IslandView(
        title = title,
        showDivider = state.displayFooter,
        footer = optionalContent(state.footer) { footer ->
            val skip = remember(statisticsManager, state, viewModel, navigator) {
                { uiGenerator: FusEnums.UIGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.SKIP
                        generator = uiGenerator
                        tool = state.toolId
                        build = state.build
                    }
                    // skipUpdate runs before back(), so the view model gets the skip before the
                    // view closes.
                    viewModel.skipUpdate()
                    navigator.back()
                }
            }
            val update = remember(statisticsManager, state, viewModel) {
                { uiGenerator: FusEnums.UIGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.UPDATE
                        generator = uiGenerator
                        tool = state.toolId
                        build = state.build
                    }
                    viewModel.update()
                }
            }
            val cancel = remember(statisticsManager, state, viewModel) {
                { uiGenerator: FusEnums.UIGenerator ->
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.CANCEL
                        generator = uiGenerator
                        tool = state.toolId
                        build = state.build
                    }
                    viewModel.cancelUpdate()
                }
            }
            ToolUpdateFooter(footer, skip, update, cancel)
        }
    ) {
        // Like the null-state case, missing content triggers back() from inside composition.
        if (whatsNew == null) {
            navigator.back()
        } else {
            ScrollableColumn(padding = PaddingValues(2.5.unit)) {
                WhatsNewContent(whatsNew)
            }
        }
    }
}
