/*
 * Turns each auto-update event's target into a build inside the manager's receiver scope, then
 * passes that build to the counterpart manager's onUpdate.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AutoUpdateDto
import kotlinx.coroutines.flow.FlowCollector

class AutoUpdateCollector<T>(private val manager: RemoteToolStateManager) : FlowCollector<AutoUpdateDto> {
    override suspend fun emit(value: AutoUpdateDto) {
        manager.toolCounterpartManager.onUpdate(with(manager) { value.target.toBuild() })
    }
}
