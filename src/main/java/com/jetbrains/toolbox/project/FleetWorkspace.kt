/*
 * Serializable record of a workspace made of several filesystem paths, each encoded with
 * OkioPathSerializer; it has no icons and is marked deleted by copying, not mutating.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.model.ProjectId

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

import okio.Path

@Serializable
data class FleetWorkspace(
    override val id: ProjectId,
    override val name: String,
    val paths: Collection<@Serializable(OkioPathSerializer::class) Path>,
    override val lastModified: Instant,
    override val deleted: Boolean = false,
) : CheckedOutProject {
    override val iconSet: IconSet
        get() = IconSet.EMPTY

    /**
     * Returns a new copy with only the flag changed, so callers must keep the returned value.
     */
    override fun setDeleted(value: Boolean): FleetWorkspace {
        return copy(deleted = value)
    }
}
