/*
 * Contract for building a shell launcher extension from an available tool, where the factory may
 * return null instead.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ShellLauncherToolExtension
import com.jetbrains.toolbox.tools.model.AvailableTool

interface ShellLaunchersToolExtensionFactory {

    fun createFrom(tool: AvailableTool): ShellLauncherToolExtension?
}
