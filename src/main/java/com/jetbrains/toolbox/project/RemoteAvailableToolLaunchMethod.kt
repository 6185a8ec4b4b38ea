/*
 * A launch method that points to a tool by its application type and a name.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType

data class RemoteAvailableToolLaunchMethod(
    override val id: LaunchMethodId,
    val toolId: ApplicationType,
    val name: String
) : LaunchMethod
