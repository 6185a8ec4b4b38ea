/*
 * Resolves the install directory from self settings, falling back to the standard user install
 * path when no location is set.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.settings.SelfSettings
import okio.Path
import okio.Path.Companion.toPath

fun SelfSettings.getApplicationInstallPath(): okio.Path {
    return install_location.let { installLocation ->
        if (installLocation.isNullOrEmpty()) {
            return@let StandardPaths.userInstallPath
        } else {
            // A leading ~ is replaced by the home path, so "~/apps" becomes home + "/apps".
            val expandedPath = if (installLocation.startsWith("~")) StandardPaths.home.toString() + installLocation.substring(1) else installLocation
            return@let expandedPath.toPath()
        }
    }
}
