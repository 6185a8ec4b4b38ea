package org.jetbrains.patronus.client.model

/**
 * A user or service the server knows, e.g. a robot's owner.
 */
data class Principal(
    val id: String,
    val name: String?,
)
