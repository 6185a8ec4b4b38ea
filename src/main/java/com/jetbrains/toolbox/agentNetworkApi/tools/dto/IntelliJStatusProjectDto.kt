package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * A project entry.
 *
 * @property name the project name.
 * @property path the project path; may be `null`.
 */
@Serializable
data class IntelliJStatusProjectDto(
  val name: String,
  val path: String?,
)
