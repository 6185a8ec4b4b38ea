/*
 * Declares an RPC service with two calls for a remote channel: a suspending check that a log
 * exists for it, and a call that streams collected logs as multipart blobs, which accepts a null
 * channel.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface LogsCollectorService {

    suspend fun logExists(channelId: RemoteChannelId): Boolean

    fun collectLogs(
        channelId: RemoteChannelId?, includeAgent: Boolean
    ): Flow<MultipartBlobDto>
}
