/*
 * A serializable feed address with an optional authenticator stored under the "auth" key and a
 * flag that defaults to false.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedLocation(
  @Serializable(FeedInterningStringSerializer::class)
  val url: String,
  @SerialName("auth")
  val authenticator: Authenticator? = null,
  val shouldSkipUpdateWhenUnauthorized: Boolean = false
)
