package com.jetbrains.toolbox.tools.model

import kotlinx.serialization.Serializable

/**
 * Description of a tool instance installed in a given channel.
 */
@Serializable
data class ToolInstance(
    val channel: Channel,
    val tool: InstalledTool
) {
    /**
     * An empty nested singleton that adds no serialized fields.
     */
    object Factory
}
