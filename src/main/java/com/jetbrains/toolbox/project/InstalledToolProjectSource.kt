package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Represents a source of a project that was opened in a tool
 * installed by Toolbox.
 */
@Serializable
@SerialName("installed-tool")
data class InstalledToolProjectSource(
    @Serializable(with = InstantIso8601Serializer::class) override val lastInteraction: Instant,
    override val toolId: ApplicationType,
    @Serializable(with = OkioPathSerializer::class) override val sourceFile: Path?,
    val channelId: ChannelId
) : ManagedToolProjectSource
