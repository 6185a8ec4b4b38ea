/*
 * Describes one serializable template: its IDE, instance type and project, plus optional roots,
 * SSH flag, repo connections, hot pool and personal parameters.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * Nullable fields have no defaults, so default Json decoding still requires their keys.
 */
@Serializable
data class Template(
    val id: String,
    val archived: Boolean,
    val ide: DevConfigurationIde,
    val instanceTypeName: String,
    val name: String,
    val project: Project,
    val projectRoots: List<ProjectRoot>?,
    val sshEnabled: Boolean?,
    val repoConnections: List<RepoConnectionWithBranch>?,
    val hotPool: HotPool?,
    val personalUserParameters: PrefilledPersonalParameters?,
)
