/*
 * Serializable description of a preinstalled tool: its directory, optional IntelliJ platform data,
 * and how to launch it.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
data class PreinstalledChannel(
  @Serializable(with = OkioPathSerializer::class)
  val installationDirectory: Path,
  val intellijPlatform: PreinstalledIntelliJPlatformData?,
  @Serializable(with = OkioPathSerializer::class)
  val launchCommand: Path? = null,
  val launchArguments: List<String> = emptyList(),
)
