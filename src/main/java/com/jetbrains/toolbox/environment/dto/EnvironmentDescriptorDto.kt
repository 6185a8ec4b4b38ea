/*
 * Holds an environment's tool and port-forwarding settings as serializable data, nested as tool
 * permissions, tool locations and type/build filters, with most fields nullable and defaulting to
 * null.
 */
package com.jetbrains.toolbox.environment.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

/**
 * A key missing from the input takes its null default, so it stays distinct from an explicit
 * false.
 */
@Serializable
data class EnvironmentDescriptorDto(
  val tools: Tools? = null,

  val allowPortForwarding: Boolean? = null
) {
  @Serializable
  data class Tools(
    val allowInstallation: Boolean? = null,
    val allowUpdate: Boolean? = null,
    val allowUninstallation: Boolean? = null,
    val allowLogCollection: Boolean? = null,
    val location: Collection<ToolLocation>? = null,
    val allowed: Collection<ToolFilter>? = null,
    val disallowed: Collection<ToolFilter>? = null
  )

  /**
   * levels falls back to 0 when omitted.
   */
  @Serializable
  data class ToolLocation(
    @Serializable(with = OkioPathSerializer::class) val path: Path,
    val levels: Int = 0,
  )

  /**
   * type is required, and builds stays null when omitted.
   */
  @Serializable
  data class ToolFilter(
    val type: ApplicationType,
    val builds: Collection<BuildNumber>? = null,
  )
}
