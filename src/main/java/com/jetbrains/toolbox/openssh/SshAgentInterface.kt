package com.jetbrains.toolbox.openssh

import okio.Path

/**
 * SshAddService calls isInAgent first and calls addToAgent only for keys not found.
 */
interface SshAgentInterface {
    /**
     * Checks if [keyPath] is added to the ssh agent
     */
    suspend fun isInAgent(keyPath: Path): Boolean

    /**
     * Adds identity with private key file located at [keyPath] to ssh agent
     */
    suspend fun addToAgent(context: SshAddContext, keyPath: Path): SshAddResult
}
