/*
 * Accepts an OS name only if it equals the running OS's serial name; with no OS flag set, any name
 * passes.
 */
@file:JvmName("ApplicationFeedJSONLoaderKt")

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.common.platform.OS

fun acceptOS(os: String): Boolean {
  return (!OS.isWindows || os == RemoteOs.Windows.serialName) &&
    (!OS.isLinux || os == RemoteOs.Linux.serialName) &&
    (!OS.isMac || os == RemoteOs.MacOs.serialName)
}
