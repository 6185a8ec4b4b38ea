/*
 * Immutable data for a tool's About view: identity, display name, optional icon, version and
 * build, links, and optional what's-new content.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * As a data class it gets structural equality and copy, so a whole snapshot can be compared or
 * changed one field at a time.
 */
data class InstalledToolAboutViewState(
    val toolId: ApplicationType,
    val channelId: ChannelId,
    val toolName: String,
    val icon: ImageId?,
    val versionName: String,
    val buildNumber: BuildNumber,
    val links: List<ToolLinkViewState>,
    val otherVersionsAreAvailable: Boolean,
    val whatsNewInTool: InstalledToolViewState.WhatsNewInToolViewState?,
)
