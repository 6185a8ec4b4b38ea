/*
 * Groups the well-known paths, settings path and file system needed to bootstrap the application.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.common.WellKnownPaths
import okio.FileSystem
import okio.Path

data class ToolboxApplicationBootstrapDependencies(
    val wellKnownPaths: WellKnownPaths,
    val pathToSettings: Path,
    val fileSystem: FileSystem,
)
