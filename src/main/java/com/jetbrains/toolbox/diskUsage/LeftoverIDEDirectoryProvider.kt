package com.jetbrains.toolbox.diskUsage

import okio.Path

/**
 * Provides locations on the local file system where leftover directories of the provided [LeftoverTool]s can be found.
 */
interface LeftoverIDEDirectoryProvider {

    /**
     * Must return a map where
     *
     * * keys are left over tools provided by this provider
     * * values are sets of directories where leftover directories of the given tool can be found
     */
    val leftoverIDEDirectoryPaths: Map<LeftoverTool, Set<Path>>
}
