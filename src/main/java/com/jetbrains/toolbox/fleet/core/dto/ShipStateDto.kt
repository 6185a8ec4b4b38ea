/*
 * Serializable state record: name, timestamps, persistence flag, workspace address, locations.
 */
package com.jetbrains.toolbox.fleet.core.dto

import kotlinx.serialization.Serializable

/**
 * Only workspace fields are readable outside; private properties still serialize.
 */
@Serializable
data class ShipStateDto(
    private val name: String?,
    private val creationTime: Long?,
    private val lastLoadedTime: Long?,
    private val persistent: Boolean,
    val workspaceId: String?,
    val workspaceHost: String?,
    val workspacePort: Int?,
    private val locations: List<String>
)
