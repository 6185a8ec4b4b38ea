@file:JvmName("DtoMappers")
@file:JvmMultifileClass

package com.jetbrains.toolbox.agent.network.mappers

import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity

/**
 * Maps [HttpLoggingVerbosity] to [HttpLoggingVerbosityDto].
 *
 * @return DTO representation of the HTTP logging verbosity level
 */
fun HttpLoggingVerbosity.toDto(): HttpLoggingVerbosityDto =
    when (this) {
        // With no else branch, any verbosity added to either type stops compilation until it is
        // mapped here.
        HttpLoggingVerbosity.None -> HttpLoggingVerbosityDto.None
        HttpLoggingVerbosity.Basic -> HttpLoggingVerbosityDto.Basic
        HttpLoggingVerbosity.Headers -> HttpLoggingVerbosityDto.Headers
    }

/**
 * Maps [HttpLoggingVerbosityDto] to [HttpLoggingVerbosity].
 *
 * @return domain representation of the HTTP logging verbosity level
 */
fun HttpLoggingVerbosityDto.toVerbosity(): HttpLoggingVerbosity =
    when (this) {
        // Inverse of toDto; keep both maps in step so a round trip returns the same level.
        HttpLoggingVerbosityDto.None -> HttpLoggingVerbosity.None
        HttpLoggingVerbosityDto.Basic -> HttpLoggingVerbosity.Basic
        HttpLoggingVerbosityDto.Headers -> HttpLoggingVerbosity.Headers
    }
