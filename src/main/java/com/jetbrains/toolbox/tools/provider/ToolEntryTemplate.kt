/*
 * Describes one tool entry: a required tool id plus optional name, icon and platform, with
 * overview access defaulting to in-app for that id.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.ImageResource

internal data class ToolEntryTemplate(
  val toolId: ApplicationType,
  val name: String? = null,
  val icon: ImageResource? = null,
  val platform: OS.Type? = null,
  val overviewAccess: OverviewAccessTemplate = OverviewAccessTemplate.InApp(toolId)
)
