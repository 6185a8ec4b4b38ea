/*
 * Serializable record of an SSH public key, its fingerprints, comment and timestamps; several
 * fields may be null.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class SshKeyData(
    val comment: String,
    val createdAt: Datetime?,
    val fingerprint: String,
    val lastResource: String?,
    val lastUsed: Datetime?,
    val publicKey: String,
    val sha256fingerprint: String?,
)
