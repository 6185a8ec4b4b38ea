/*
 * Bundles a tool's application type, version name and build number into one serializable
 * distribution identifier.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * The generated serializer requires ApplicationType and BuildNumber to be serializable as well.
 */
@Serializable
data class DistributionIdDto(
  val toolId: ApplicationType,
  val versionName: String,
  val buildNumber: BuildNumber,
)
