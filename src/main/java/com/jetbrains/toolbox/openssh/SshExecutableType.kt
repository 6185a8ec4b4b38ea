package com.jetbrains.toolbox.openssh

import kotlinx.serialization.Serializable

@Serializable
enum class SshExecutableType {
    /**
     * The Windows distribution of OpenSSH client
     */
    OPENSSH_WINDOWS,
    /**
     * Any other client whose `-V` banner on stderr contains "OpenSSH".
     */
    OPENSSH,
}
