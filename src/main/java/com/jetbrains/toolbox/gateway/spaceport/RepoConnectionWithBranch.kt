/*
 * Pairs a RepoConnection with a nullable default branch; kotlinx.serialization encodes the nested
 * connection along with it.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class RepoConnectionWithBranch(val connection: RepoConnection, val defaultBranch: String?)
