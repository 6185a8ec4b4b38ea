package com.jetbrains.toolbox.agentNetworkApi.event

import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * Service that streams events.
 */
@Rpc
interface EventService {

    /**
     * Returns a stream of notifications.
     */
    fun notifications(): Flow<NotificationDto>

    /**
     * Returns a stream of URLs to be opened.
     */
    fun openUrlRequests(): Flow<String>
}
