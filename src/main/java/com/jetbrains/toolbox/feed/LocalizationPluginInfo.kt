/*
 * Serializable wrapper for a plugin URL, which is read and written through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer

import kotlinx.serialization.Serializable

@Serializable
data class LocalizationPluginInfo(
    @Serializable(with = FeedInterningStringSerializer::class)
    val url: String,
)
