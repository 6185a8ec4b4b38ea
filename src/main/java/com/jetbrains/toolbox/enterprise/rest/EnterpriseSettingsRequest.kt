/*
 * Serializable description of the client platform, build and tools; the build number is written
 * under the key toolboxVersion.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSettingsRequest(
  val os: String,
  val osVersion: String,
  val arch: String,
  @SerialName("toolboxVersion")
  val toolboxBuildNumber: BuildNumber,
  val tools: List<AppTypeAndBuild>,
  val batch: Boolean,
)
