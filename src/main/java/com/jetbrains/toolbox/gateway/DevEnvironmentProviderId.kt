package com.jetbrains.toolbox.gateway

/**
 * Equality and hashing follow the wrapped string. As a value class, it is usually not boxed.
 */
@JvmInline
value class DevEnvironmentProviderId(val id: String) {
    val value: String get() = id

    /** The bare id, as links and paths name the provider ("/ssh/..."). */
    override fun toString(): String = id

    companion object {
        /**
         * The id of the builtin local environment plugin.
         */
        @Suppress("Unused")
        val Local = DevEnvironmentProviderId("toolbox-local")

        /**
         * The id of the dummy local environment plugin.
         */
        val Dummy: DevEnvironmentProviderId = DevEnvironmentProviderId("dummy")
    }
}
