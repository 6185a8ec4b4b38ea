package com.jetbrains.toolbox.tools

import okio.Path

/**
 * An installation location.
 *
 * @property fullPath The full path of the location
 * @property displayPath The path as shown to the user
 */
data class InstallLocation(val fullPath: Path, val displayPath: String)
