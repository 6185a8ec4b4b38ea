package com.jetbrains.toolbox.gateway

/**
 * This class is a simple holder for the environment's id
 */
data class DevEnvironmentId(
    val providerId: DevEnvironmentProviderId,
    val environmentId: String,
) {
    companion object {
        /**
         * The id of the builtin local environment.
         */
        val Local = DevEnvironmentId(DevEnvironmentProviderId.Local, "local")
        @get:JvmName("localId")
        val local: DevEnvironmentId get() = Local

        /**
         * The id of the dummy local environment.
         */
        val Dummy = DevEnvironmentId(DevEnvironmentProviderId.Dummy, "dummy")
    }

    /**
     * Renders as "<provider id>:<environment id>", so Local prints "toolbox-local:local".
     */
    override fun toString(): String {
        return "${providerId.id}:$environmentId"
    }
}
