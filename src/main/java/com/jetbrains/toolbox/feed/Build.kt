/*
 * Holds one build entry for kotlinx.serialization: a build number, optional release and expiry
 * times written as ISO-8601 local date-times, optional extra metadata, and its distributions.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Only number and distributions lack defaults, so decoding fails without them, while every other
 * field may be absent and becomes null.
 */
@Serializable
data class Build(
    val number: BuildNumber,
    val whatsNew: WhatsNew? = null,
    @Serializable(LocalDateTimeIso8601Serializer::class)
    val released: LocalDateTime? = null,
    @Serializable(LocalDateTimeIso8601Serializer::class)
    val expires: LocalDateTime? = null,
    val reSharperData: ReSharperData? = null,
    val remoteDevelopment: RemoteDevelopment? = null,
    val distributions: List<Distribution>
)
