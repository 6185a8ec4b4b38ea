/*
 * Serializable progress state: a visibility flag and a message.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so either may be absent when decoding.
 */
@Serializable
data class Progress(
  val visible: Boolean = false,
  @Serializable(with = FeedInterningStringSerializer::class) val message: String = "",
)
