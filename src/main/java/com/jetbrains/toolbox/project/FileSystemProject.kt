/*
 * Holds an immutable, serializable record of a checked-out project on disk, storing okio paths
 * through a custom serializer; marking it deleted yields a new copy instead of changing this one.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class FileSystemProject(
    override val id: ProjectId,
    override val name: String,
    override val iconSet: IconSet,
    @Serializable(with = OkioPathSerializer::class) val directory: Path,
    @Serializable(with = OkioPathSerializer::class) val file: Path?,
    override val lastModified: Instant,
    override val deleted: Boolean = false
) : CheckedOutProject {
    /**
     * Prefers the file when one is set and otherwise falls back to the directory.
     */
    val path: Path
        get() = file ?: directory

    /**
     * Callers must keep the returned copy, because this instance's flag stays unchanged.
     */
    override fun setDeleted(value: Boolean) = this.copy(deleted = value)
}
