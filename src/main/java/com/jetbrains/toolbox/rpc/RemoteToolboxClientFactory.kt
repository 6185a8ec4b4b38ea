/*
 * Creates a RemoteToolboxClient for one process, redeploy flag and coroutine scope.
 */
package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.CoroutineScope

interface RemoteToolboxClientFactory {
    fun create(
        process: RemoteToolboxProcess,
        supportsRedeploy: Boolean,
        connectionScope: CoroutineScope,
    ): RemoteToolboxClient
}
