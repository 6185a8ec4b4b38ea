/*
 * Describes one launch command: an executable, its arguments, optional IntelliJ options and extra
 * environment variables, each defaulting to empty or null.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because every field has a default, decoding accepts missing keys; executable, argument and
 * environment strings pass through the interning serializer.
 */
@Serializable
data class Command(
  @Serializable(FeedInterningStringSerializer::class)
  val executable: String = "",
  val arguments: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
  @SerialName("intellij")
  val intellijOptions: IntelliJOptions? = null,
  val additionalEnvironmentVariables: Map<@Serializable(FeedInterningStringSerializer::class) String, @Serializable(FeedInterningStringSerializer::class) String> = emptyMap()
)
