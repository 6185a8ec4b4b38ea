/*
 * Serializable shell script settings: enabled by default, with no location unless one is set.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class ShellScriptsSettings(
  val enabled: Boolean = true,
  val location: String? = null,
)
