package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the wire format.
 */
@Serializable
enum class ChangeOptionsStatusDto {
  Ok,
  Postponed,
  DirectoryIsNotWritable,
}
