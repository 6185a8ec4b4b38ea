/*
 * Serializable record of recovery progress: the current phase, three directory paths written
 * through OkioPathSerializer, and the build.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class State(
    val phase: Phase,
    @Serializable(OkioPathSerializer::class)
    val installationDirectory: Path,
    @Serializable(OkioPathSerializer::class)
    val unpackedDirectory: Path,
    @Serializable(OkioPathSerializer::class)
    val backupDirectory: Path?,
    val build: ToolBuild
) {
    /**
     * Kotlinx serialization stores these entries by name, so renaming one stops previously saved
     * states from being read.
     */
    enum class Phase {
        Init,
        BackupStarted,
        BackupFinished,
        MoveStarted,
        MoveFinished
    }
}
