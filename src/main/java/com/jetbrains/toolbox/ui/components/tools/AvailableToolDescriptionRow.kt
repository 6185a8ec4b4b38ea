/*
 * Draws an available tool's Install button inside a tooltip naming the tool, its stable version
 * and latest build. A click first logs a usage event, then calls onInstallRequest. After the
 * button, a menu for unmanaged installation appears only when the enterprise settings allow it.
 * contextMenuExpandedState is passed straight to that menu, which controls whether it is open.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun RowScope.availableToolDescriptionContent(
    i18n: I18n,
    availableTool: AvailableToolViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: () -> Unit,
    statistics: StatisticsManager,
    onInstallRequest: () -> Unit,
    settingsDelegate: State<EnterpriseToolboxSettings?>,
) {
    // The build number is turned into a string because every placeholder value is a string pair.
    TooltipArea(
        i18n.tr(
            "Install {{toolName}} {{version}} ({{build}})",
            "toolName" to availableTool.name,
            "version" to availableTool.stableVersionName,
            "build" to availableTool.latestBuildNumber.toString()
        )
    ) {
        Box(modifier = Modifier.padding(vertical = 0.25.unit), contentAlignment = Alignment.TopStart) {
            // The click handler is remembered with statistics, availableTool and onInstallRequest
            // as keys, so a new lambda is built only when one of them changes.
            Button(
                text = i18n.tr("Install"),
                modifier = Modifier.semantics {
                    // This gives accessibility services "Install" plus the tool name, since the
                    // visible label is just "Install".
                    text = AnnotatedString(i18n.tr("Install {{toolName}}", "toolName" to availableTool.name))
                },
                onClick = remember(statistics, availableTool, onInstallRequest) {
                    {
                        // The event is logged before onInstallRequest runs, recording a
                        // mouse-driven install from the tools tab.
                        statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
                            action = FusEnums.UIAction.INSTALL
                            generator = FusEnums.UIGenerator.MOUSE
                            tool = availableTool.toolId
                            source = FusEnums.UISource.TOOL_TAB
                            // This is the same latestBuildNumber that the tooltip shows.
                            build = availableTool.latestBuildNumber
                        }
                        onInstallRequest()
                    }
                }
            )
        }
    }

    // The menu appears only when the flag is exactly true. Null settings, a null flag or false all
    // hide it.
    if (settingsDelegate.value?.allowUnmanagedIdeInstallation?.value == true) {
        InstallUnmanagedToolMenu(availableTool, contextMenuExpandedState, onInstallUnmanagedRequest)
    }
}
