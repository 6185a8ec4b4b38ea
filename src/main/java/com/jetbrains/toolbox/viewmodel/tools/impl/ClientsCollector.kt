/*
 * Turns each set of client channel data into a FrontendToolCleanupViewState and emits it
 * downstream. For every channel it reads the installation size and the logs directory's
 * last-modified time through the view model's file system. That work runs in the view model's
 * scope.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import com.jetbrains.toolbox.viewmodel.tools.impl.FrontendToolCleanupViewModelImpl.ChannelData
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.Instant

internal class ClientsCollector(
    private val downstream: FlowCollector<FrontendToolCleanupViewState>,
    private val viewModel: FrontendToolCleanupViewModelImpl,
) : FlowCollector<Set<ChannelData>> {
    override suspend fun emit(value: Set<ChannelData>) {
        downstream.emit(FrontendToolCleanupViewState(value.map { clientData ->
            with(viewModel) {
                // Each async is awaited at once inside map, so emit suspends until every tool's
                // size and time are read. Tools keep the set's iteration order.
                scope.async {
                    FrontendToolCleanupViewState.FrontendTool(
                        clientData.channelId,
                        clientData.version,
                        "${clientData.toolName} ${clientData.version}",
                        fileSystem.calculateSizeRecursively(clientData.installationPath),
                        clientData.logsPath?.let { fileSystem.metadataOrNull(it)?.lastModifiedAtMillis?.let { Instant.fromEpochMilliseconds(it) } }
                    )
                }
            }.await()
        }))
    }
}
