package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Represents an IDE project that has a recorded lastInteraction.
 */
@Serializable
sealed interface ToolProjectSource : ProjectSource {

    /**
     * Time of the last recorded interaction with the project.
     */
    val lastInteraction: Instant
}
