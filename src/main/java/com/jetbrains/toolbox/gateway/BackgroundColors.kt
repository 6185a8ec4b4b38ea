/*
 * Holds six serializable theme colors, one per background region; top and right each have large
 * and small variants.
 */
package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

@Serializable
data class BackgroundColors(
  val left: ThemeColor,
  val topLarge: ThemeColor,
  val topSmall: ThemeColor,
  val bottom: ThemeColor,
  val rightLarge: ThemeColor,
  val rightSmall: ThemeColor,
)
