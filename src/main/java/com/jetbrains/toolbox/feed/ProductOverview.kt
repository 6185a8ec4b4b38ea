/*
 * Holds a product's HTML description and additional links under snake_case serial names.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys that are absent decode to an empty string and an empty list.
 */
@Serializable
data class ProductOverview(
    @SerialName("html_description")
    @Serializable(with = FeedInterningStringSerializer::class)
    val htmlDescription: String = "",
    @SerialName("additional_links")
    val additionalLinks: List<ProductOverviewAdditionalLink> = emptyList(),
)
