/*
 * Contract for reading a plugin's version from its directory, or null.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.BuildNumber
import okio.Path

interface IntellijPluginVersionDetector {
    fun detectPluginVersion(path: Path): BuildNumber?
}
