/*
 * Serializable enum of HTTP logging verbosity levels, encoded by constant name, so renaming one
 * changes its serialized form.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

@Serializable
enum class HttpLoggingVerbosityDto {
    None,
    Basic,
    Headers,
}
