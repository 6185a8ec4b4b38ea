/*
 * Converts each network progress state with the manager's toProgressState extension and emits it
 * downstream in arrival order, suspending while the downstream collector handles each item.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.common.ProgressState
import kotlinx.coroutines.flow.FlowCollector

class ProgressStateCollector<T>(private val collector: FlowCollector<ProgressState>, private val manager: RemoteToolStateManager) : FlowCollector<NetworkProgressState> {
    override suspend fun emit(value: NetworkProgressState) {
        return collector.emit(with(manager) { value.toProgressState() })
    }
}
