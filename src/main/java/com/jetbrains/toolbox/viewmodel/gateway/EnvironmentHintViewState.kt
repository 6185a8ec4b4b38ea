/*
 * Holds display data for an environment hint: identity, text, optional icon, offered project
 * stubs, and accept and reject callbacks. Each stub carries icon data plus an optional app name
 * and icon.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData

data class EnvironmentHintViewState(
    val id: String,
    val name: String,
    val description: String,
    val icon: Image?,
    val projectStubs: List<ProjectStubViewState>,
    val onAccept: () -> Unit,
    val onReject: () -> Unit
) {
    data class ProjectStubViewState(
        val name: String,
        val description: String,
        val iconData: ProjectIconData,
        val appName: String?,
        val appIcon: Image?
    )
}
