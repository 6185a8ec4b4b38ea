/*
 * Helpers to find a channel's ProgID extension and to build ProgID strings.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.Channel

fun Channel.getWindowsProgIdChannelExtension(): WindowsProgIdChannelExtension? =
  extensions.filterIsInstance<WindowsProgIdChannelExtension>().firstOrNull()

/**
 * Channel "abc" gives "Toolbox.<appType>.abc", with appType written by its toString.
 */
fun generateProgId(appType: ApplicationType, channelId: String): String = "Toolbox.${appType}.${channelId}"
