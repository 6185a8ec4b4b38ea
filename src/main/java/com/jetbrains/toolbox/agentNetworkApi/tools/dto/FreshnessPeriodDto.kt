/*
 * Serializable record pairing a freshness value with the instant up to which it applies.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class FreshnessPeriodDto(
    val freshness: FreshnessDto,

    @Serializable(InstantIso8601Serializer::class)
    val until: Instant
)
