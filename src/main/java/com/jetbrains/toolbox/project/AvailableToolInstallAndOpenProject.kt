/*
 * Launch method with its own id, tied to one tool type.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType

data class AvailableToolInstallAndOpenProject(
    override val id: LaunchMethodId,
    val toolId: ApplicationType,
) : LaunchMethod
