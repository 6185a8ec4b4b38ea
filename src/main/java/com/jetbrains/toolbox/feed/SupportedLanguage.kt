/*
 * Serializable description of a language with an id, an optional name and a GitHub name, each
 * decoded through the interning string serializer, plus a derived display name.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
data class SupportedLanguage(
    @Serializable(with = FeedInterningStringSerializer::class)
    val id: String,
    @Serializable(with = FeedInterningStringSerializer::class)
    val name: String = "",
    @SerialName("github_name")
    @Serializable(with = FeedInterningStringSerializer::class)
    val gitHubName: String = "",
) {
    // Serialized, but not part of equals/hashCode/toString
    @Serializable(with = FeedInterningStringSerializer::class)
    val displayName: String = name.ifEmpty { id }
}
