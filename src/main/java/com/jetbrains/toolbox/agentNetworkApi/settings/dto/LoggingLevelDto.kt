package com.jetbrains.toolbox.agentNetworkApi.settings.dto

import kotlinx.serialization.Serializable

/**
 * The agent's log level as sent over the wire; encoded by constant name.
 */
@Serializable
enum class LoggingLevelDto {
    Trace,
    Debug,
    Info,
    Warn,
    Error,
    Off,
}
