package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What's new in a build: its HTML text and an optional link to the full notes. */
@Serializable
data class WhatsNew(
  @SerialName("full_html") @Serializable(with = FeedInterningStringSerializer::class) val fullHtml: String? = null,
  val link: WhatsNewLink? = null,
)

@Serializable
data class WhatsNewLink(
  @Serializable(with = FeedInterningStringSerializer::class) val url: String,
  @Serializable(with = FeedInterningStringSerializer::class) val text: String,
)
