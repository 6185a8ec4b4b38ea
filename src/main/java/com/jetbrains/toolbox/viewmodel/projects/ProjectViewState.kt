/*
 * Describes the read-only data a UI needs to show one project: its identity, status, icon, launch
 * methods and an optional tool description.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

interface ProjectViewState {
    val name: String
    val location: String
    val deleted: Boolean
    val status: ProjectStatus
    val iconData: ProjectIconData
    val launchMethods: List<LaunchMethodViewState>
    val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
}
