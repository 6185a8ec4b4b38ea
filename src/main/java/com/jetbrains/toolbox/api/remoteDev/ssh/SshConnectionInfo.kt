package com.jetbrains.toolbox.api.remoteDev.ssh

/** How the application connects to a host with the ssh client. */
interface SshConnectionInfo {
    val host: String
    val port: Int
    val userName: String?
    val shouldUseSystemSshAgent: Boolean get() = false
    val shouldUseSystemConfiguration: Boolean get() = false
    val privateKeyPaths: List<String>? get() = null

    /** Private keys given inline rather than by path. */
    val privateKeys: List<ByteArray>? get() = null
    val sshConfigPath: String? get() = null

    /** An ssh configuration given inline rather than by path. */
    val sshConfig: String? get() = null
    val connectionTimeoutMillis: Long get() = 10_000
    val shouldAskForPassword: Boolean get() = true
    val askpassExecutable: String? get() = null
    val environment: Map<String, String>? get() = null
}
