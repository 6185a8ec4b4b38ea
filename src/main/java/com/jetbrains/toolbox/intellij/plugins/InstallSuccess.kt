/*
 * Result of a successful plugin install, holding the plugin's path, possibly null.
 */
package com.jetbrains.toolbox.intellij.plugins

import okio.Path

data class InstallSuccess(
    val pathToPlugin: Path?
)
