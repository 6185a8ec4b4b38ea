/*
 * Saves an installation's current phase as JSON in a state file, rewrites it after each callback
 * and deletes it when installation finishes. Every callback goes through updateState, which
 * applies a transform to the atomically held state and then writes or removes the file. Each
 * transform keeps a cleared state null.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.io.forceDeleteRecursively
import com.jetbrains.toolbox.common.jsonx
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class InstallationProgressTrackerImpl(
    private val targetPath: Path,
    private val stateFile: Path,
    initialState: State,
    private val fileSystem: FileSystem
) : InstallationProgressTracker {

    /**
     * Null means the installation has finished and the state file is deleted.
     */
    private val state = AtomicReference<State?>(initialState)

    override suspend fun backupStarted(target: Path?) = updateState { currentState ->
        currentState?.copy(
            phase = State.Phase.BackupStarted,
            backupDirectory = target
        )
    }

    override suspend fun backupFinished() = updateState { currentState ->
        currentState?.copy(
            phase = State.Phase.BackupFinished
        )
    }

    override suspend fun moveStarted(target: Path) = updateState { currentState ->
        currentState?.copy(
            phase = State.Phase.MoveStarted,
            installationDirectory = target
        )
    }

    override suspend fun moveFinished() = updateState { currentState ->
        currentState?.copy(
            phase = State.Phase.MoveFinished
        )
    }

    override suspend fun installationFinished() = updateState {
        null
    }

    fun updateState(transform: (State?) -> State?) {
        try {
            // updateAndGet may rerun the transform under contention, so transforms must have no
            // side effects.
            val newState = state.updateAndGet(transform)

            Logger.debug("Tool '${targetPath}' is in '${newState?.phase}' state")

            if (newState == null) {
                fileSystem.forceDeleteRecursively(stateFile)
            } else {
                // The parent directory is created first so the sink can open the file.
                stateFile.parent?.let { dir ->
                    fileSystem.createDirectories(dir)
                }
                fileSystem.sink(stateFile).buffer().use { sink ->
                    jsonx.encodeToBufferedSink(newState, sink)
                }
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed, so saving never interrupts the installation,
            // although the in-memory state has already advanced.
            Logger.error(e, "Failed to update the installation state.")
        }
    }

}
