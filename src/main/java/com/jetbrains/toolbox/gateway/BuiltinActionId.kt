package com.jetbrains.toolbox.gateway

/**
 * Enum representing the built-in actions available in the Toolbox UI.
 *
 * This enum defines the different types of built-in actions, such as connection management,
 * log collection, and settings.
 */
enum class BuiltinActionId {

    /**
     * Represents a built-in connect action.
     */
    CONNECT,

    /**
     * Represents a built-in disconnect action.
     */
    DISCONNECT,

    /**
     * Represents a built-in reconnect action.
     */
    RECONNECT,

    /**
     * Represents a built-in action for collecting logs.
     */
    COLLECT_LOGS,

    /**
     * Represents a built-in action for opening settings.
     */
    OPEN_SETTINGS,

    /**
     * Represents a built-in action for forgetting a password.
     */
    FORGET_PASSWORD
}
