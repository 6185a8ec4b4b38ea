/*
 * Holds an uninstall feedback entry from the feed: a URL plus three texts, each decoded through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only url is readable outside the class; confirmText and cancelText use the serial names
 * confirm_text and cancel_text.
 */
@Serializable
data class UninstallFeedback(
  @Serializable(FeedInterningStringSerializer::class) val url: String,
  @Serializable(FeedInterningStringSerializer::class) private val text: String,
  @Serializable(FeedInterningStringSerializer::class) @SerialName("confirm_text") private val confirmText: String,
  @Serializable(FeedInterningStringSerializer::class) @SerialName("cancel_text") private val cancelText: String,
)
