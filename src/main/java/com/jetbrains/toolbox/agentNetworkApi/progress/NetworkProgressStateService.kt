package com.jetbrains.toolbox.agentNetworkApi.progress

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

/**
 * RPC service for observing and controlling progress entries identified by [NetworkProgressId].
 */
@Rpc
interface NetworkProgressStateService {
    /** Streams the state for [id]. */
    fun getState(id: NetworkProgressId): Flow<NetworkProgressState>

    /** Streams the progress value for [id]. */
    fun getValue(id: NetworkProgressId): Flow<Float>

    /** Cancels the progress for [id] with the given [title]. */
    suspend fun cancel(id: NetworkProgressId, title: LocalizableStringDto.KeepAsIs)

    /** Hides the progress for [id]. */
    suspend fun hide(id: NetworkProgressId)
}
