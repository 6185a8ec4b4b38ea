/*
 * Serializable holder for optional default config directories, which default to null when absent.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import kotlinx.serialization.Serializable

@Serializable
data class PreinstalledIntelliJPlatformData(
  val configDirectories: DefaultConfigDirectories? = null,
)
