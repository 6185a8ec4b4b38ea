/*
 * Declares how a project is launched and whether it can be.
 */
package com.jetbrains.toolbox.project

public interface ProjectLauncher {

    public suspend fun launch(project: Project, method: LaunchMethod)

    public fun canLaunch(project: Project): Boolean
}
