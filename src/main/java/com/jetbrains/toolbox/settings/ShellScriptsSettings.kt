package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/**
 * Defaults fill in keys absent from stored settings; location stays null unless set.
 */
@Serializable
internal data class ShellScriptsSettings(
  val enabled: Boolean = true,
  val location: String? = null,
)
