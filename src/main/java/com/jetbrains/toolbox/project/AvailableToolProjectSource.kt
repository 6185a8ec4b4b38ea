/*
 * Serializable record of a managed tool source, saved under the serial name available-tool. It
 * holds the last interaction time, the tool id, a major version string and an optional source file
 * path, which is written through OkioPathSerializer.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
@SerialName("available-tool")
data class AvailableToolProjectSource(
    override val lastInteraction: Instant,
    override val toolId: ApplicationType,
    @Serializable(OkioPathSerializer::class)
    override val sourceFile: Path?,
    val majorVersion: String,
) : ManagedToolProjectSource
