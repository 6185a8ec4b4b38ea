/*
 * Builds the update footer for an installed tool by turning its three actions into callbacks that
 * first record a usage counter event and then ask the view model to skip, start or cancel the
 * update. Each callback takes the UI generator that the footer passes in. It also tags the event
 * with the tool's application type and build from the view state. All three callbacks are
 * remembered per statistics manager, view state and view model, so they are rebuilt only when one
 * of those changes.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState

/**
 * Update footer with skip, update and cancel actions; each action is logged before it is applied
 */
class InstalledToolMetaOptionalContent(
    private val value: ToolUpdateFooterViewState,
    private val statisticsManager: StatisticsManager,
    private val viewState: InstalledToolMetaViewState,
    private val viewModel: InstalledToolMetaViewModel,
) {
    @Composable
    operator fun invoke() {
        val state = value
        // Skip is counted under the whatsNew counter, while update and cancel both go to
        // toolSettings.
        val onSkip = remember(statisticsManager, viewState, viewModel) {
            ({ uiGenerator: FusEnums.UIGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                    action = FusEnums.UIAction.SKIP
                    generator = uiGenerator
                    // Application type and build are read from viewState when the action fires,
                    // not when the callback is remembered.
                    tool = viewState.applicationType
                    build = viewState.build
                }
                // Logging comes first, so the event is already recorded even if skipUpdate throws.
                viewModel.skipUpdate()
            }
                    )
        }
        val onUpdate = remember(statisticsManager, viewState, viewModel) {
            ({ uiGenerator: FusEnums.UIGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    action = FusEnums.UIAction.UPDATE
                    generator = uiGenerator
                    tool = viewState.applicationType
                    build = viewState.build
                }
                viewModel.update()
            }
                    )
        }
        val onCancel = remember(statisticsManager, viewState, viewModel) {
            ({ uiGenerator: FusEnums.UIGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    action = FusEnums.UIAction.CANCEL
                    generator = uiGenerator
                    tool = viewState.applicationType
                    build = viewState.build
                }
                // As with skip and update, cancelUpdate is reached only after the log call
                // returns.
                viewModel.cancelUpdate()
            }
                    )
        }
        ToolUpdateFooter(
            state,
            onSkip,
            onUpdate,
            onCancel
        )
    }
}
