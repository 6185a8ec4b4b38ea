/*
 * Serializable model of available versions, each carrying a name, stability, what's-new and
 * quality fields, and its latest build, whose release time may be null.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class AvailableVersions(
  val versions: List<Version>
) {
  @Serializable
  data class Build(
    val id: BuildNumber,
    val released: LocalDateTime?,
  )

  @Serializable
  data class Version(
    val versionName: String,
    val stable: Boolean,
    val whatsNewAvailable: Boolean,
    val latestBuild: Build,
    val qualityName: String,
  )

  /**
   * The companion is empty, so code can add members to it only through extension functions on
   * AvailableVersions.Companion.
   */
  companion object
}
