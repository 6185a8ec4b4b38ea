/*
 * Serializable notice pairing a description with a deadline instant written as ISO-8601 text.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class ToolNotification(
  val description: String,
  @Serializable(with = InstantIso8601Serializer::class)
  val deadline: Instant,
  val kind: ToolNotificationKind = ToolNotificationKind.UNKNOWN,
)
