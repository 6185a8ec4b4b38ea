/*
 * Serializable record pairing a leftover tool with its paths, total size and last-modified time,
 * with the time encoded as ISO-8601 text.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class LeftoverToolWithInfoDto(
    val tool: LeftoverToolDto,
    val paths: List<String>,
    val totalSize: Long,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastModifiedAt: Instant,
)
