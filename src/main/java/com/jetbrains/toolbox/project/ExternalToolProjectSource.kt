/*
 * Describes a project opened from an external tool, serialized under the "external-tool" type name
 * with its last interaction stored as ISO-8601 text.
 */
package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("external-tool")
data class ExternalToolProjectSource(
    @Serializable(with = InstantIso8601Serializer::class)
    override val lastInteraction: Instant,
    val externalTool: Tool,
) : ToolProjectSource {
    /**
     * Each constant is serialized by its name, so renaming one makes previously stored data
     * unreadable.
     */
    enum class Tool {
        VISUAL_STUDIO,
    }
}
