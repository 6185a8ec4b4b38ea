/*
 * Serializable enum naming why a directory path fails validation.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

@Serializable
enum class DirectoryValidationErrorDto {
    NotDirectory,
    NotExists,
    NotWritable,
}
