/*
 * Serializable data carrier: className, devConfId and personal parameter mappings are required,
 * while name, repository branches and warmup snapshot may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class CreateDevEnv(
    val className: String,
    val devConfId: String,
    val name: String?,
    val reposWithBranch: List<RepoWithBranch>?,
    val personalParameters: List<PersonalParameterMapping>,
    val warmupSnapshotId: String?
)
