/*
 * Serializable snapshot of a running IDE instance's state, including user activity, UI
 * responsiveness, process id and open projects.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * No property has a default value, and joinLink is the only one that may be null.
 */
@Serializable
data class IntelliJStatusJsonDto(
    val appMode: IntelliJAppModeDto,
    val joinLink: String?,
    val isUserPresent: Boolean,
    val secondSinceLastUserActivity: Long,
    val isBackgroundTaskRunning: Boolean,
    val isModalDialogOpen: Boolean,
    val isUiThreadResponsive: Boolean,
    val pid: Long,
    val openProjects: List<IntelliJStatusProjectDto>
)
