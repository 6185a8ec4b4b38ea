/*
 * Sets the tools install directory, storing null when it equals the standard user install path.
 */
@file:JvmName("SettingsManagerImplKt")

package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.StandardPaths

fun SelfSettings.withNewInstallDirectoryForTools(directory: String) =
  copy(install_location = if (directory != StandardPaths.userInstallPath.toString()) directory else null)
