/*
 * Draws a folder icon button, tinted with the current content color, that opens the tool's default
 * settings location through the OS integration manager.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit

internal class ConfigurationSectionShowInFolderButton(
    private val ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
    private val osIntegration: OSIntegrationManager,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered with both fields as keys, so recomposition reuses it
        // until either field changes.
        IconButton(
            key = GenericImageKeys.folder,
            size = 2.25.unit,
            imageSize = 1.75.unit,
            tint = LocalContentColor.current,
            onClick =
                remember(ijSettings, osIntegration) {
                    {
                        // If defaultSettingsLocation is null the click does nothing; otherwise the
                        // path goes to openPath.
                        ijSettings.defaultSettingsLocation?.let { osIntegration.openPath(it) }
                        // Ending with Unit makes the lambda return Unit, whatever let yields.
                        Unit
                    }
                },
        )
    }
}
