/*
 * A LaunchMethod that pairs its id with a ChannelId; data-class equality compares both fields.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ChannelId

data class InstalledToolOpenProject(
  override val id: LaunchMethodId,
  val channelId: ChannelId
) : LaunchMethod
