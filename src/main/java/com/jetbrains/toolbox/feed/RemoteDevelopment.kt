/*
 * Holds an item's remote development settings from the feed. Every field has a default, so an
 * empty JSON object decodes to false and nulls.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteDevelopment(
  @SerialName("can_act_as_remote_host")
  val canActAsRemoteHost: Boolean = false,
  @Serializable(with = FeedInterningStringSerializer::class)
  @SerialName("client_feed_url")
  private val clientFeedUrl: String? = null,
  @SerialName("embedded_client")
  val embeddedClient: EmbeddedClient? = null,
)
