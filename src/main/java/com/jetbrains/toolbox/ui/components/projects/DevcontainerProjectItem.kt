/*
 * Shows a devcontainer project as a clickable list row whose icon badge and description follow the
 * project's live state. Three state flows on the project are collected, so any emission recomposes
 * the row. Container status picks the badge. The description crossfades between the project path
 * and a deploying message while the Toolbox agent is being deployed.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import com.jetbrains.toolbox.project.devcontainers.DevcontainerProject
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.MiddleItem
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData

import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge

@Composable
fun DevcontainerProjectItem(
    devcontainerProject: DevcontainerProject,
    modifier: Modifier,
    onClick: () -> Unit,
    itemContentPaddings: PaddingValues,
    titleContent: @Composable (String) -> Unit
) {
    // Remembered so the same interaction source, and the press or hover state it tracks, survives
    // recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val containerStatus by devcontainerProject.containerStatus.collectAsState()
    val devcontainerDetailsState by devcontainerProject.details.collectAsState()
    val toolboxAgentStatus by devcontainerProject.toolboxAgentStatus.collectAsState()

    MiddleItem(
        modifier = modifier,
        onClick = onClick,
        contentPadding = itemContentPaddings,
        interactionSource = interactionSource,
        title = {
            titleContent(devcontainerProject.name)
        },
        description = {
            DevcontainerProjectDescription(devcontainerProject.id, devcontainerDetailsState, toolboxAgentStatus == DevcontainerProject.ToolboxAgentStatus.Deploying)
        },
        action = {},
        icon = {
            val badge = when(containerStatus) {
                // Initial and Stopped both show no badge, so only Running and Unavailable are
                // marked.
                DevcontainerProject.ContainerStatus.Initial -> Badge.None
                DevcontainerProject.ContainerStatus.Running -> Badge.Active
                DevcontainerProject.ContainerStatus.Stopped -> Badge.None
                DevcontainerProject.ContainerStatus.Unavailable -> Badge.Error

            }
            WithBadge(badge = badge) {
                ProjectIcon(
                    iconData = ProjectAvatarIconData(devcontainerProject.name, devcontainerProject.id),
                    size = it
                )
            }
        }
    )
}

@Composable
private fun DevcontainerProjectDescription(
    devcontainerName: String,
    devcontainerDetailsState: DevcontainerProject.Details,
    deployingToolboxAgent: Boolean
) {
    val i18n = LocalI18n.current
    // Both alphas use the same tween toward opposite targets, so the two texts crossfade. When
    // deploying turns true, the path fades from 1 to 0 while the message fades from 0 to 1, and
    // the reverse happens when it turns false.
    val textAlpha = animateFloatAsState(
        if (deployingToolboxAgent) 0f else 1f,
        defaultTween())
    val openingAlpha = animateFloatAsState(
        if (deployingToolboxAgent) 1f else 0f,
        defaultTween())
    // Only Retrieved details carry a path. Unavailable and Unknown give null, which triggers the
    // fallback below.
    val projectPath = when (devcontainerDetailsState) {
        DevcontainerProject.Details.Unavailable -> null
        is DevcontainerProject.Details.Retrieved -> devcontainerDetailsState.projectPath
        DevcontainerProject.Details.Unknown -> null
    }
    // Both texts are always composed and stacked at the top start, so alpha alone decides which
    // one is visible.
    Box(contentAlignment = Alignment.TopStart) {
        // With no path, the project id passed in as devcontainerName is shown instead.
        Text(projectPath ?: devcontainerName, modifier = Modifier.alpha(textAlpha.value))
        Text(i18n.tr("Deploying Toolbox Agent…"), modifier = Modifier.alpha(openingAlpha.value))
    }
}
