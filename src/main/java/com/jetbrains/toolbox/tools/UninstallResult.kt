package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl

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

fun UninstallResult.localize(toolName: String, i18n: I18n): String = localize(this.toLocalizableString(toolName), i18n)
