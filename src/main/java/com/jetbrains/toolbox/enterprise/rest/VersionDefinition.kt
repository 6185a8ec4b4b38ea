/*
 * Holds a version's id and name as serializable data; only name is readable outside the class.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class VersionDefinition(
    private val id: String,
    val name: String)
