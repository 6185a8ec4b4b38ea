/*
 * Declares suspend callbacks that report an installation's backup and move phases, plus a factory
 * that creates one tracker for each installation.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.tools.model.ToolBuild
import okio.Path

interface InstallationProgressTracker {

    interface Factory {

        fun installationStarted(
            build: ToolBuild,
            targetPath: Path,
            unpackedPath: Path
        ): InstallationProgressTracker
    }

    /**
     * A null target is allowed, and the tracker stores it as the backup directory.
     */
    suspend fun backupStarted(target: Path?)

    suspend fun backupFinished()

    suspend fun moveStarted(target: Path)

    suspend fun moveFinished()

    suspend fun installationFinished()
}
