/*
 * Holds a tool build that is being installed as a serializable value that can be stored and read
 * back, with the icon written through PersistentImageIdSerializer. The second constructor fills
 * every field from a ToolBuild: the tool's type and name, the version's name and icon, and the
 * build's id.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class InstallingTool(
  override val toolId: ApplicationType,
  override val toolName: String,
  override val versionName: String,
  override val buildNumber: BuildNumber,
  override val ordinalBuildNumber: BuildNumber?,
  @Serializable(with = PersistentImageIdSerializer::class) @Contextual
  override val icon: ImageId?,
  override val extensions: List<ToolExtension> = emptyList(),
) : EphemeralTool {
  /**
   * Here ordinalBuildNumber is always null, and extensions stay empty unless the caller passes
   * some.
   */
  constructor(
    build: ToolBuild,
    extensions: List<ToolExtension> = emptyList(),
  ) : this(
    toolId = build.tool.applicationType,
    toolName = build.tool.name,
    versionName = build.version.name,
    buildNumber = build.build.id,
    ordinalBuildNumber = null,
    icon = build.version.icon,
    extensions = extensions,
  )

  object Factory
}
