/*
 * Contract for a client whose connect call reports success or failure.
 */
package com.jetbrains.toolbox.rpc

interface RemoteToolboxClient {
    suspend fun connect(): RpcConnectionResult
}
