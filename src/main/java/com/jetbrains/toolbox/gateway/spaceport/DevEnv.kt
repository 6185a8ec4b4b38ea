/*
 * Holds one development environment record as an immutable value, with serialization support
 * generated by kotlinx.serialization so it can be decoded from and encoded to formats such as
 * JSON.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * Only shared has a default value, so by default the generated serializer treats it alone as
 * optional, while the other nullable fields must be present in the input, even if null.
 */
@Serializable
data class DevEnv(
    val id: String,
    val archived: Boolean,
    val created: Datetime,
    val externalId: String,
    val health: Health,
    val ideType: IdeType,
    val name: String,
    val number: Int,
    val project: Project,
    val shared: Boolean? = null,
    val sshConnectionParams: SshConnectionParams?,
    val state: String,
    val updated: Datetime,
    val vcsData: VcsData,
    val resources: Resources,
    val ideVersionDetails: IdeVersionDetails,
    val configurationSource: ConfigurationSource,
    val delayedDeletion: DelayedDeletionData?,
    val access: EnvironmentAccess
)
