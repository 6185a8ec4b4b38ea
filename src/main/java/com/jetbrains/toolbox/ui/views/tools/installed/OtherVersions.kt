/*
 * Shows a screen listing a tool's versions, titled with the tool name, as a scrollable grid inside
 * an island, all driven by the view model's state flow. Cancel requests pass the version's channel
 * id to the view model. Install requests first log a usage event, then ask the view model to
 * install the distribution.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UISource
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

@Composable
internal fun OtherVersions(viewModel: ToolVersionsViewModel) {
    // Collecting the state makes the title and grid recompose each time the view model emits a new
    // state.
    val uiState by viewModel.state.collectAsState()

    View(
        title = ViewTitle(
            trl("{{appName}} Versions", "appName" to uiState.toolName)
        )
    ) {
        val statisticsManager = LocalStatisticsManager.current

        Island(
            padding = PaddingValues()
        ) {
            ScrollableColumn(
                padding = PaddingValues(1.unit)
            ) {
                ToolVersionsGrid(
                    toolVersions = uiState.versions,
                    onItemCancel = remember(viewModel) {
                        { version, _ ->
                            version.channelId?.let { viewModel.cancel(it) }
                        }
                    },
                    onItemInstall = remember(statisticsManager, viewModel) {
                        { version, source, unmanagedInstanceInstallation ->
                            statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                                // Installs of an unmanaged instance are logged under a different
                                // action from ordinary installs.
                                action = if (unmanagedInstanceInstallation) {
                                    UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                                } else {
                                    UIAction.INSTALL
                                }
                                // generator records the source reported by the grid, while the
                                // event's source field is fixed to OTHER_VERSIONS; this.source
                                // tells it apart from the lambda parameter.
                                generator = source
                                tool = version.toolId
                                build = version.buildNumber
                                this.source = UISource.OTHER_VERSIONS
                            }
                            // The event is logged before install is called, so it is recorded
                            // whatever the install's outcome.
                            viewModel.install(
                                version.distributionId, version.toolName, unmanagedInstanceInstallation
                            )
                        }
                    }
                )
            }
        }
    }
}
