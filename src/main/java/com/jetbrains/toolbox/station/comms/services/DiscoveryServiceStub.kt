/*
 * Implements discovery with no IDE connections, handing each status request a new shared flow that
 * the stub never emits into.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class DiscoveryServiceStub : DiscoveryService {

    init {
        Logger.info("Creating discovery service stub")
    }

    /**
     * Each read builds a new flow around an empty list.
     */
    override val connectionsFlow: StateFlow<List<IdeConnection>>
        get() = SingleStateFlow<List<IdeConnection>>(listOf())

    override fun ideStatus(connection: IdeConnection): SharedFlow<IdeStatus> = MutableSharedFlow()
}
