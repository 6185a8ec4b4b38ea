/*
 * Serializable record of a repository connection, holding an id, a name and an access URL that may
 * be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RepoConnection(val id: String, val name: String, val accessUrl: String?)
