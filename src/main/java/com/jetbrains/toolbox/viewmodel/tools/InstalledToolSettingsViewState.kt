/*
 * Immutable view state describing the settings of one installed tool, built from nested data
 * classes for its install location, update choices and configuration, which itself holds
 * shell-script and IntelliJ settings. Being data classes, each level gets structural equality and
 * copy, so a changed snapshot can be derived and compared without mutation.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import okio.Path

/**
 * Install location and update metadata are nullable and may be absent, while the configuration
 * section is always present.
 */
data class InstalledToolSettingsViewState(
    val channelId: ChannelId,
    val installLocation: InstallLocation?,
    val updateMetadata: UpdateMetadata?,
    val configurationSection: ConfigurationSection,
    val uninstallationAllowed: Boolean,
    val isIdle: Boolean
) {
    /**
     * keepUsingVersionName is nullable independently of keepUsingVersionToggle, so the types do
     * not force a name whenever the toggle is set.
     */
    data class UpdateMetadata(
        val installUpdatesAutomatically: LockableValue<Boolean>,
        val updateToOptions: List<UpdateOption>,
        val selectedUpdateToOption: Int,
        val keepUsingVersionToggle: Boolean,
        val keepUsingVersionName: String?,
        val readyToUpdate: Boolean
    )

    data class InstallLocation(
        val fullPath: String,
        val displayPath: String,
        val errorMessage: String?,
        val displayShowButton: Boolean
    )

    /**
     * order is a separate field, so it need not match the option's position in updateToOptions.
     */
    data class UpdateOption(
        val order: Int,
        val text: String,
        val description: String,
        val warning: Boolean,
        val avoidBetterQualities: Boolean
    )

    /**
     * Null fields here carry no value, while resetAllSettingsToolName is always required.
     */
    data class ConfigurationSection(
        val displayName: String?,
        val runAsAdmin: Boolean?,
        val runInSplitMode: Boolean?,
        val intellijSettings: IntelliJSettings?,
        val resetAllSettingsToolName: String,
        val shellScript: ShellScript?
    )

    data class ShellScript(
        val name: String?,
        val defaultName: String
    )

    /**
     * xmx may be null, with defaultXmx always supplied beside it.
     */
    data class IntelliJSettings(
        val defaultSettingsLocation: Path?,
        val useDefaultVmOptions: Boolean,
        val xmx: String?,
        val defaultXmx: String,
        val dataLocation: String,
        val ideDirectories: IDEDirectories,
        val reasonForNoCustomVmOptions: String?,
        val reasonForNoSharedVmOptions: String?,
        val advancedIDEDirectoryManagementEnabled: Boolean
    )
}
