/*
 * Writes enterprise-forced values into the local Toolbox settings. It reads the current enterprise
 * settings once, then in a single updateSettings transform copies each forced item's value onto
 * the matching settings section, leaving absent or unforced items at whatever the user chose.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import org.tinylog.kotlin.Logger

class EnterpriseToolboxForcedSettingsChecker(
    private val settingsManager: SettingsManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider
) : EnterpriseForcedSettingsChecker {
    override suspend fun ensureForcedSettingsAreApplied() {
        // When the provider holds no settings yet, the method returns before logging or calling
        // updateSettings, so nothing changes.
        val enterpriseSettings =
            enterpriseToolboxSettingsProvider.settings.value ?: return
        Logger.info("Starting TBE forced settings check for Toolbox")
        // The three checks run in sequence on one local copy, so each copy builds on the previous
        // one and the lambda returns the combined result.
        settingsManager.updateSettings { settings ->
            var updatedSettings = settings
            // An item takes effect only when it is non-null and forced; for example, forced false
            // with value true leaves update.installAutomatically unchanged.
            enterpriseSettings.updateToolboxAutomatically?.also { item ->
                if (item.forced) {
                    updatedSettings = updatedSettings.copy(
                        update = updatedSettings.update.copy(
                            installAutomatically = item.value
                        )
                    )
                }
            }
            enterpriseSettings.updateToolsAutomatically?.also { item ->
                if (item.forced) {
                    updatedSettings = updatedSettings.copy(
                        tools = updatedSettings.tools.copy(updateAllAutomatically = item.value)
                    )
                }
            }
            enterpriseSettings.sendAnonymousUserStatistics?.also { item ->
                if (item.forced) {
                    updatedSettings = updatedSettings.copy(
                        statistics = updatedSettings.statistics.copy(enabled = item.value)
                    )
                }
            }
            // If no item is forced, this is the same settings object that was passed in.
            updatedSettings
        }
        Logger.info("Finished TBE forced settings check for Toolbox")
    }
}
