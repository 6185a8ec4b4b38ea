/*
 * Holds licensing fields decoded from a feed entry with kotlinx.serialization, mapping snake_case
 * keys onto properties. String values pass through FeedInterningStringSerializer, and releaseDate
 * is decoded as an ISO-8601 calendar date.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only license_is_required has no default, so a missing key fails decoding. Absent strings become
 * empty, editions becomes an empty list, and releaseDate becomes null.
 */
@Serializable
data class RemoteFeedItemLicensing(
    @SerialName("license_is_required")
    private val required: Boolean,
    @SerialName("sales_code")
    @Serializable(FeedInterningStringSerializer::class)
    val salesCode: String = "",
    @SerialName("is_part_of")
    @Serializable(FeedInterningStringSerializer::class)
    private val isPartOf: String = "",
    @SerialName("sales_codes_editions")
    private val editions: List<@Serializable(FeedInterningStringSerializer::class) String> = emptyList(),
    @SerialName("buy_url")
    @Serializable(FeedInterningStringSerializer::class)
    private val buyUrl: String = "",
    @SerialName("major_release_date")
    @Serializable(LocalDateIso8601Serializer::class)
    val releaseDate: LocalDate? = null
)
