/*
 * Immutable value holding a default settings path, IDE directories, a flag for default VM options,
 * custom and default Xmx strings, and an optional localizable reason that defaults to null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.tools.model.IDEDirectories
import okio.Path

data class IntelliJOptions(
    val defaultSettingsLocation: Path?,
    val ideDirectories: IDEDirectories,
    val useDefaultVmOptions: Boolean,
    val xmx: String?,
    val defaultXmx: String?,
    val reasonForNoCustomVmOptions: LocalizableString? = null
)
