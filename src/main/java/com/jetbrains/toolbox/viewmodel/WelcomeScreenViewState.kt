/*
 * Snapshot the welcome screen renders: tool name, version and icon, any offered update or
 * downgrade with its flags, and the channel's file-system projects.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.tools.model.ToolUpdate

data class WelcomeScreenViewState(
    val toolName: String,
    val toolVersion: String,
    val icon: ImageId?,
    val toolUpdate: ToolUpdate?,
    val toolDowngrade: ToolUpdate?,
    val canBeUpdated: Boolean,
    private val canUpdateBeSkipped: Boolean,
    val projects: List<FileSystemProject>
)
