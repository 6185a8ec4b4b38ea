package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * What can be done to an installed tool now: the latest [update], the newest [skippedUpdate] (a
 * build the user skipped) and the [downgrade] to the previous build kept in the history.
 */
@Serializable
data class ChangeOptions(
    val latestUpdate: ToolUpdate? = null,
    val skipUpdate: ToolUpdate? = null,
    val rollbackUpdate: ToolUpdate? = null,
    val status: Status = Status.Ok,
) {
    val update: ToolUpdate? get() = latestUpdate
    val skippedUpdate: ToolUpdate? get() = skipUpdate
    val downgrade: ToolUpdate? get() = rollbackUpdate
    val failedUpdate: FailedUpdate? get() = latestUpdate?.previousFailedUpdate

    /** The installation directory can take an update (callers check which update there is). */
    val isReadyToApply: Boolean get() = status != Status.DirectoryIsNotWritable

    /** As [isReadyToApply], and not postponed after a failed automatic update. */
    val isReadyToAutoApply: Boolean get() = latestUpdate != null && status == Status.Ok

    /** A skipped build or a rollback can be brought back. */
    val canReset: Boolean get() = skipUpdate != null || rollbackUpdate != null

    @Serializable
    enum class Status { Ok, Postponed, DirectoryIsNotWritable }

    companion object {
        val noChanges = ChangeOptions()
    }
}
