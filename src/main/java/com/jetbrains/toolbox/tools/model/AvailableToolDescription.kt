/*
 * Read-only value holder for a tool offered for install, with its text, home URL, extra links that
 * may be null, and its stable release.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink

/**
 * the description of an available for install tool
 */
data class AvailableToolDescription(
  val description: String,
  val homeUrl: String,
  val additionalLinks: List<ProductOverviewAdditionalLink>?,
  val stableVersion: StableVersion
) {

  /**
   * Pairs a stable release name with that release's latest build number.
   */
  data class StableVersion(
    val name: String,
    val latestBuild: BuildNumber
  )
}
