package com.jetbrains.toolbox.gateway

import kotlinx.serialization.Serializable

/** Plugin author information */
@Serializable
data class PluginAuthor(
  /** Author name */
  val name: String,
  /** Author url */
  val link: String?
)
