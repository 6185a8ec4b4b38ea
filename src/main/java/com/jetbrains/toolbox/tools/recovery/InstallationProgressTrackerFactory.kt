/*
 * Builds the progress tracker for an installation. If the recovery manager already holds a state
 * file for the target path, the tracker resumes from that file's path and state. Otherwise it
 * starts in the Init phase with no backup directory and writes to a new file under the configured
 * directory.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlin.random.Random
import kotlin.random.nextULong
import okio.FileSystem
import okio.Path

class InstallationProgressTrackerFactory(
    private val directory: Path,
    private val fileSystem: FileSystem,
    private val recoveryManager: RecoveryManager
) : InstallationProgressTracker.Factory {

    override fun installationStarted(
        build: ToolBuild,
        targetPath: Path,
        unpackedPath: Path
    ): InstallationProgressTracker {
        val existingFile = recoveryManager.getStateFile(targetPath)
        // Reusing the existing path means later progress overwrites the same record instead of
        // leaving a second file.
        val newPath = existingFile?.path ?: findNewPath(targetPath.name)
        val state = existingFile?.state ?: State(
            phase = State.Phase.Init,
            installationDirectory = targetPath,
            unpackedDirectory = unpackedPath,
            backupDirectory = null,
            build = build
        )
        return InstallationProgressTrackerImpl(
            targetPath = targetPath,
            stateFile = newPath,
            initialState = state,
            fileSystem = fileSystem
        )
    }

    private fun findNewPath(name: String): Path {
        // The loop repeats until a random hex suffix gives a name that does not exist yet, so name
        // "idea" might give "idea-1f3a.state.json".
        while (true) {
            val candidate = "$name-${Random.nextULong().toString(16)}"
            val path = directory.resolve("$candidate.state.json")
            if (!fileSystem.exists(path)) {
                return path
            }
        }
    }
}
