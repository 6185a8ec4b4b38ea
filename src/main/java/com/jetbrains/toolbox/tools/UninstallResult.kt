package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.Pid
import kotlinx.serialization.Serializable


/**
 * A when expression with no else branch must be exhaustive, so adding an UninstallResult subtype
 * stops compilation here until it is mapped.
 */
fun UninstallResult.toLocalizableString(toolName: String): LocalizableString = when (this) {
    is UninstallResult.Blocked -> trl("Tool files are in use")
    UninstallResult.NotSupported -> trl("Unsupported")
    is UninstallResult.Running -> trl("{{toolName}} is running", "toolName" to toolName)
    UninstallResult.Success -> trl("")
    is UninstallResult.UninstallerProcessFailure -> trl("Uninstaller failed")
    UninstallResult.UninstallerUnavailable -> trl("Uninstaller unavailable")
    UninstallResult.UninstallerStarted -> trl("Uninstaller started")
    UninstallResult.DirectoryIsNotWritable -> trl("The specified directory is not writable")
    is UninstallResult.UnknownFailure -> notr(this.reason)
}

fun UninstallResult.localize(toolName: String, i18n: I18n): String = this.toLocalizableString(toolName).localize(i18n)

/**
 * @property Running indicates a [LocalTool] is running.
 * @property Blocked indicates a [LocalTool] uninstallation is blocked by something else
 * @property NotSupported indicates a [ToolUninstaller] is not able to uninstall a [LocalTool]
 * @property UninstallerUnavailable indicates a [ToolUninstaller] is unavailable
 * @property UninstallerStarted indicates a [ToolUninstaller] is successfully started
 * @property DirectoryIsNotWritable indicates an installation directory is not writable
 * @property UninstallerProcessFailure indicates an uninstaller process failure
 * @property UnknownFailure indicates an unanticipated error occurs
 */
@Serializable
sealed interface UninstallResult {
    @Serializable
    data object Success : UninstallResult {
        override fun toString() = "Success"
    }

    @Serializable
    data class Running(val pid: Pid) : UninstallResult {
        /**
         * The text leaves out the pid, so two Running results with different pids print the same
         * even though they are not equal.
         */
        override fun toString() = "Running"
    }

    @Serializable
    data class Blocked(val by: String) : UninstallResult {
        override fun toString() = "Blocked by $by"
    }

    @Serializable
    data object NotSupported : UninstallResult {
        override fun toString() = "Uninstaller does not support this tool"
    }

    @Serializable
    data object UninstallerUnavailable : UninstallResult {
        override fun toString() = "Uninstaller is unavailable"
    }

    @Serializable
    data object UninstallerStarted : UninstallResult {
        override fun toString() = "Uninstaller started"
    }

    @Serializable
    data object DirectoryIsNotWritable : UninstallResult {
        override fun toString() = "Tool directory is not writable"
    }

    @Serializable
    data class UninstallerProcessFailure(private val reason: String) : UninstallResult {
        override fun toString() = "Uninstaller process failure: $reason"
    }

    @Serializable
    data class UnknownFailure(val reason: String) : UninstallResult {
        override fun toString() = "Failed to uninstall: $reason"
    }
}
