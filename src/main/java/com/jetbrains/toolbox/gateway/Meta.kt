package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

/** Plugin metadata */
@Serializable
data class Meta(
  /** Plugin name */
  val readableName: String,
  /** Plugin description */
  val description: String,
  /** Plugin vendor */
  val vendor: String,
  /** Plugin homepage url */
  val url: String,
  /** App background color */
  val backgroundColors: BackgroundColors = UnknownBackgroundColors,
  /** App icons colors */
  val islandColors: ThemeColor = UnknownIslandColors,
)
