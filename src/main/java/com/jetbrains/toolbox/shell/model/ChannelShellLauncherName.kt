/*
 * Returns the name from the first ShellLauncherChannelExtension among a channel's extensions, or
 * null if there is none.
 */
@file:JvmName("ShellLauncherChannelExtensionKt")

package com.jetbrains.toolbox.shell.model

import com.jetbrains.toolbox.tools.model.Channel

val Channel.shellLauncherName: String?
  get() = this.extensions.asSequence()
    .filterIsInstance<ShellLauncherChannelExtension>()
    .firstOrNull()
    ?.name
