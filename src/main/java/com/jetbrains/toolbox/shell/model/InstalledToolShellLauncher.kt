/*
 * Returns the first ShellLauncherToolExtension among an installed tool's extensions, or null if
 * there is none.
 */
@file:JvmName("ShellLauncherToolExtensionKt")

package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.InstalledTool

val InstalledTool.shellLauncher: ShellLauncherToolExtension?
  get() = this.extensions.asSequence()
    .filterIsInstance<ShellLauncherToolExtension>()
    .firstOrNull()
