/*
 * Remote development status read from a tool process state, tagged with application type and build
 * number; the IntelliJ variant adds pid, join link, controller connection and activity, and
 * background-task flags.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType

sealed interface ToolRemoteDevStatus {
    val applicationType: ApplicationType
    val buildNumber: BuildNumber

    data class IntelliJ(
        val pid: Long,
        val joinLink: String,
        val isControllerConnected: Boolean,
        val secondsSinceLastControllerActivity: Long,
        val backgroundTasksRunning: Boolean,
        override val applicationType: ApplicationType,
        override val buildNumber: BuildNumber,
    ) : ToolRemoteDevStatus

    /**
     * from yields null both when the state lacks MaybeHasRemoteDevStatus and when its status is
     * null.
     */
    companion object {
        /** The remote development status the process state reports, if any. */
        fun from(state: ToolProcessState): ToolRemoteDevStatus? = (state as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus
    }
}
