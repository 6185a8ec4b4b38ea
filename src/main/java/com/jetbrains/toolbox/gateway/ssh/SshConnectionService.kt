package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Service which establishes ssh connections. It caches SshConnections per dev environment
 * and returns the cached one as long as it was established with an equal SshConnectionInfo;
 * otherwise a new connection is created and replaces the cached one.
 */
abstract class SshConnectionService {
    /**
     * Held only around pool reads and writes; the slow replacement connect on the mismatch path
     * runs outside it.
     */
    private val mutex = Mutex()
    private val pool = mutableMapOf<DevEnvironmentId, Pair<SshConnectionInfo, SshConnection>>()

    suspend fun connect(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo): SshConnection {
        val connections = mutex.withLock {
            // On a miss the connection is created while the lock is held, so concurrent first
            // calls for one environment never build two.
            return@withLock pool[devEnvironmentId] ?: (sshConnectionInfo to createNewSshConnection(
                devEnvironmentId,
                sshConnectionInfo
            ).also {
                pool[devEnvironmentId] = sshConnectionInfo to it
            })
        }
        val (cachedInfo, cachedConnection) = connections
        // Reuse requires the whole SshConnectionInfo to be equal; a freshly created entry always
        // matches.
        return if (cachedInfo == sshConnectionInfo) {
            cachedConnection
        } else {
            // The new pair overwrites the cached one for this environment.
            createNewSshConnection(devEnvironmentId, sshConnectionInfo).also {
                mutex.withLock {
                    pool[devEnvironmentId] = sshConnectionInfo to it
                }
            }
        }
    }

    protected abstract suspend fun createNewSshConnection(devEnvironmentId: DevEnvironmentId, sshConnectionInfo: SshConnectionInfo): SshConnection
}
