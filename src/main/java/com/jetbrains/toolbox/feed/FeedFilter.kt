/*
 * Serializable filter settings: an optional allow list, a required deny list, optional feed
 * locations and a fromTbe flag.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedFilter(
    val allowedTools: ToolFilter?,
    val disallowedTools: ToolFilter,
    val feeds: Collection<FeedLocation>?,
    val fromTbe: Boolean
)
