/*
 * Wraps the show-in-folder button in a tooltip whose text names the platform's file manager,
 * telling the user which application a click opens.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import org.jetbrains.crystal.TooltipArea

internal class ConfigurationSectionShowInFolderTooltip(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
    private val ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
) {
    @Composable
    operator fun invoke() {
        // tr fills the fileManager placeholder with osIntegration.fileManagerName.
        TooltipArea(i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegration.fileManagerName)) {
            // A new button wrapper is built on each composition from the same fields.
            ConfigurationSectionShowInFolderButton(ijSettings, osIntegration).invoke()
        }
    }
}
