/*
 * Renders the badge row for an installed tool. License badges are derived from the license type
 * and a license-UI flag, and a remembered callback tags analytics actions with the tool-tab source
 * and this tool's id and build.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

internal class ToolBadgesRowContent(
    private val toolState: InstalledToolViewState,
    private val licenseUIEnabled: State<Boolean>
) {

    @Composable
    operator fun invoke(badgesRowModifier: Modifier) {
        // Reading the State value here recomposes the row when the flag flips; while it is false,
        // neither license badge shows, whatever the type.
        val isLicenseUIEnabled = licenseUIEnabled.value
        // Keyed on toolState, so the callback is rebuilt only when a different state object
        // arrives.
        val onAction = remember(toolState) {
            { action: FusFieldDescriptions.UIToolAction ->
                action.source = FusEnums.UISource.TOOL_TAB
                action.withTool(toolState.toolId, toolState.build)
            }
        }

        ToolBadgesRow(
            modifier = badgesRowModifier,
            isLicensed = isLicenseUIEnabled && toolState.licenseInfo?.type == LicenseType.GENERAL,
            isFallback = isLicenseUIEnabled && toolState.licenseInfo?.type == LicenseType.FALLBACK,
            isRenamed = toolState.isRenamed(),
            isUnmanaged = toolState.isUnmanaged,
            toolIsInstalled = true,
            fusContext = onAction
        )
    }
}
