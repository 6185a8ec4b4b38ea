package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState

/**
 * Overall ViewState for an installed item.
 */
data class InstalledToolMetaViewState(
    val channelId: ChannelId,
    val applicationType: ApplicationType,
    val build: BuildNumber,
    val title: String,
    val settings: InstalledToolSettingsViewState?,
    val about: InstalledToolAboutViewState?,
    val footer: ToolUpdateFooterViewState?,
    val displayFooter: Boolean,
)
