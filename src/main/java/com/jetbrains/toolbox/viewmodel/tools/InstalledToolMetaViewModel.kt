/*
 * Contract for the view model of one installed tool: a state flow for display, plus commands for
 * uninstalling, updating, editing settings and opening related content. Suspend members do checks
 * or file work that callers must await from a coroutine, and the other commands are plain calls
 * that return nothing.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.coroutines.flow.StateFlow

/**
 * Contains information and settings for a specific installed tool.
 */
interface InstalledToolMetaViewModel {
    val state: StateFlow<InstalledToolMetaViewState>

    /**
     * Callers can check this result before calling uninstall(), which reports no outcome of its
     * own.
     */
    suspend fun canUninstall(): UninstallResult

    fun uninstall()

    fun update()

    fun cancelUpdate()

    fun skipUpdate()

    fun resetAllSettings()

    fun openAbout()

    fun openReleaseNotes()

    suspend fun openVmOptions()

    suspend fun logFileExists(): Boolean

    suspend fun showLogFiles()

    fun onCustomNameChanged(name: String?)

    fun onInstallUpdatesAutomatically(enabled: Boolean)

    fun onDataLocationChanged(settings: InstalledToolSettingsViewState.IntelliJSettings)

    fun onIntellijSettingsChanged(settings: InstalledToolSettingsViewState.IntelliJSettings)

    fun onKeepUsingVersionToggle(keepUsingVersion: Boolean)

    fun onRunAsAdministratorValueChanged(runAsAdministrator: Boolean)

    fun onRunInSplitModeValueChanged(runInSplitMode: Boolean)

    fun onSelectedUpdateToOption(index: Int)

    fun onShellScriptNameChanged(name: String)

}
