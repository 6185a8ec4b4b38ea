/*
 * Holds one host's SSH connection settings as an immutable value that kotlinx.serialization can
 * encode and decode.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * Nullable fields lack defaults, so decoding requires them present by default.
 */
@Serializable
data class SshConnectionParams(
    val host: String,
    val internalConnection: Connection,
    val proxyJump: Connection,
    val configFileHostEntryVal: String?,
    val sshConnectionStringVal: String?,
    val sshShortConnectionStringVal: String?,
    val sshForwardPortStringVal: String?
)
