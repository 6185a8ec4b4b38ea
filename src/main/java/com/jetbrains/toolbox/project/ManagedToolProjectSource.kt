/*
 * Sealed, serializable project source tied to one tool id, with an optional source file path.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ManagedToolProjectSource : ToolProjectSource {

    val toolId: ApplicationType
    val sourceFile: Path?
}
