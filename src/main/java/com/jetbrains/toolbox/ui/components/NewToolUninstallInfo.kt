package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * @param channelId id of the channel of the uninstalled tool.
 * @param appName name of the uninstalled tool, eg. "IntelliJ IDEA 2024.3"
 * @param eventGenerator [FusEnums.UIGenerator] that represents the UI origin where the tool was
 * uninstalled from.
 */
data class NewToolUninstallInfo(
  val channelId: ChannelId,
  val appName: String,
  val eventGenerator: FusEnums.UIGenerator = FusEnums.UIGenerator.MOUSE
)
