/*
 * Serializable feed address whose optional relative URL, when set, is used instead of url.
 */
package com.jetbrains.toolbox.enterprise.feed

import kotlinx.serialization.Serializable

@Serializable
data class ExtendedFeedLocation(
  val url: String,
  val relativeUrl: String? = null
)
