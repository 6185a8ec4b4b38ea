/*
 * Presents a flow of network progress states as a flow of local progress states; each collect call
 * subscribes to the source again and converts every item through ProgressStateCollector.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.common.ProgressState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedProgressStateFlow(private val source: Flow<NetworkProgressState>, private val manager: RemoteToolStateManager) : Flow<ProgressState> {
    override suspend fun collect(collector: FlowCollector<ProgressState>) {
        source.collect(ProgressStateCollector<Any>(collector, manager))
    }
}
