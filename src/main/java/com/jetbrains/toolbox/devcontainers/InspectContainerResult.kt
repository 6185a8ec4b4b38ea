/*
 * Represents a container inspection outcome: not yet inspected, a successful inspect record, or a
 * failure with a reason.
 */
package com.jetbrains.toolbox.devcontainers

import com.jetbrains.toolbox.docker.ContainerInspectRecord

sealed interface InspectContainerResult {
    data object Initial : InspectContainerResult
    data class Success(val content: ContainerInspectRecord) : InspectContainerResult
    data class Failed(private val reason: String) : InspectContainerResult
}
