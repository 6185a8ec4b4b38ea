/*
 * Holds a recent-project response entry together with the application type it belongs to.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.recents.RecentProjectsResponse
import com.jetbrains.toolbox.feed.ApplicationType

internal data class RecentProjectWithAppType(
    val project: RecentProjectsResponse.RecentProject,
    val applicationType: ApplicationType
)
