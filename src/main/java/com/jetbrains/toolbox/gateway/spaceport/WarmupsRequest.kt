/*
 * Serializable request pairing a template ID with a list of RepoWithBranch branch overrides.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
internal data class WarmupsRequest(val templateId: String, val branchOverrides: List<RepoWithBranch>)
