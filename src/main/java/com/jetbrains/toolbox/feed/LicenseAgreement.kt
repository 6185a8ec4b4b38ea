/*
 * Serializable license terms: the full HTML text, read through FeedInterningStringSerializer, and
 * whether acceptance is required.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LicenseAgreement(
    @SerialName("full_html")
    @Serializable(with = FeedInterningStringSerializer::class)
    val fullHtml: String,
    @SerialName("is_required")
    val required: Boolean
)
