package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * A reduced view of a tool used by the recent projects: either a channel
 * that is installed, or one that is available with just a major version.
 */
sealed interface RecentProjectsTool {

  /**
   * Both variants carry this, so a caller can read the tool id without first matching on Installed
   * or Available.
   */
  val toolId: ApplicationType

  /** An installed tool identified by its channel. */
  data class Installed(
    override val toolId: ApplicationType,
    val channelId: ChannelId,
  ) : RecentProjectsTool

  /** An available tool identified only by its major version. */
  data class Available(
    override val toolId: ApplicationType,
    val majorVersion: String,
  ) : RecentProjectsTool
}
