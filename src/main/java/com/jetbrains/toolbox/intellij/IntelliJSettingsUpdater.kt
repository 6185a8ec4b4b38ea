/*
 * Declares how settings are applied to a tool instance: the vmoptions location choice, an optional
 * Xmx value and the IDE directories.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJSettingsUpdater {

    suspend fun applySettings(
        toolInstance: ToolInstance, defaultVmOptionsLocation: Boolean, xmx: String?, ideDirectories: IDEDirectories
    )
}
