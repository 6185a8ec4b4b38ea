package com.jetbrains.toolbox.agentNetworkApi.event.dto

import kotlinx.serialization.Serializable

/**
 * Serializable notification.
 *
 * @param level the severity level of the notification.
 * @param message the notification message.
 */
@Serializable
public data class NotificationDto(
    val level: Level,
    val message: String,
) {
    /**
     * Serialized by constant name, so renaming a constant changes the wire format.
     */
    public enum class Level {
        Error,
        Info,
    }
}
