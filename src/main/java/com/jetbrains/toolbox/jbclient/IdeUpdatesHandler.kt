/*
 * Serves the IDE-updates websocket service. For each connected IDE it reads requests in a loop. A
 * check request starts collecting the state stream of that IDE's tool channel and sends each state
 * back as a response. An install request launches an update of that channel. Both paths find the
 * channel through tryFindChannelId and quietly do nothing when it is null.
 */
package com.jetbrains.toolbox.jbclient

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.updates.IdeUpdatesMetaInfo
import com.intellij.station.comms.common.updates.IdeUpdatesRequest
import com.intellij.station.comms.common.updates.IdeUpdatesResponse
import com.intellij.station.comms.common.updates.UpdateInfo
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationWebsocketServiceHandler
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Handles IDE update requests coming from connected IDE instances.
 */
internal class IdeUpdatesHandler(
    private val toolManager: ToolManager,
    discovery: DiscoveryService
) : StationWebsocketServiceHandler<IdeUpdatesRequest, IdeUpdatesResponse>(discovery) {
    override val metaInfo: ServiceMetaInfo<IdeUpdatesRequest, IdeUpdatesResponse> = IdeUpdatesMetaInfo

    override fun connected(
        clientScope: CoroutineScope,
        client: TypedWebsocketClient<IdeUpdatesRequest, IdeUpdatesResponse>,
        fromIde: IdeConnection
    ) {
        clientScope.launch {
            // Holds the current subscription so that a repeated check request can cancel it first,
            // leaving at most one live subscription per client.
            var updatesJob: Job? = null
            // Reads requests one at a time until the incoming messages end.
            for (message in client.incomingMessages) {
                when (message) {
                    IdeUpdatesRequest.CheckForUpdates -> {
                        Logger.info("Client requested IDE updates check")
                        updatesJob?.cancel()
                        // subscribeForUpdates launches its collector as a child of this job, so
                        // cancelling updatesJob also stops that collection.
                        updatesJob = launch { subscribeForUpdates(this, fromIde, client) }
                    }

                    IdeUpdatesRequest.InstallUpdate -> {
                        Logger.info("Client requested IDE update installation")
                        // Returns at once with a launched job, so the loop keeps reading requests;
                        // each install request starts its own update.
                        runUpdate(this, fromIde)
                    }
                }
            }
        }
    }

    /**
     * Returns the launched Job; nothing here waits for it or cancels it.
     */
    private fun runUpdate(scope: CoroutineScope, ideConnection: IdeConnection) = scope.launch {
        toolManager.tryFindChannelId(ideConnection)?.let { channelId ->
            Logger.debug { "Starting IDE update for channel $channelId" }
            toolManager.update(channelId)
        }
    }

    /**
     * Starts listening for the [ChannelState] of the channel that belongs to the IDE connection
     * and sends every state change to the client as an update response.
     */
    private fun subscribeForUpdates(
        scope: CoroutineScope,
        ideConnection: IdeConnection,
        client: TypedWebsocketClient<IdeUpdatesRequest, IdeUpdatesResponse>
    ) {
        // If there is no channel or no state entry for it, nothing is sent, and the client gets no
        // reply to its check.
        toolManager.tryFindChannelId(ideConnection)?.let { channelId ->
            toolManager.channelState[channelId]?.let { updates ->
                scope.launch {
                    // Each collected state is turned into a response and sent, so the client sees
                    // every change until the enclosing job is cancelled.
                    updates.collect {
                        val response = toUpdateResponse(it)
                        Logger.debug { "Tool state changed ($it), sending response to the client ($response)" }
                        client.send(response)
                    }
                }
            }
        }
    }

    /**
     * For example, Idle with an update build gives UpdateAvailable with its display name and
     * version name. Idle without one gives NoUpdates. Any of the four download phases gives
     * UpdateDownloading. UpdatePending gives UpdateReadyToInstall. Every other state gives
     * NoUpdates.
     */
    private fun toUpdateResponse(state: ChannelState): IdeUpdatesResponse {
        return when (state) {
            is ChannelState.Idle -> state
                .changeOptions
                .update
                ?.build
                ?.let { IdeUpdatesResponse.UpdateAvailable(UpdateInfo(it.displayName, it.version.name)) }
                ?: IdeUpdatesResponse.NoUpdates

            is ChannelState.Downloading,
            is ChannelState.Verifying,
            is ChannelState.Unpacking,
            is ChannelState.PatchDownloading -> {
                // Smart-casts state to HasTargetBuild so that build can be read for any of the
                // four branch types.
                state as ChannelState.HasTargetBuild
                IdeUpdatesResponse.UpdateDownloading(
                    UpdateInfo(
                        state.build.displayName,
                        state.build.version.name
                    )
                )
            }

            is ChannelState.UpdatePending -> IdeUpdatesResponse.UpdateReadyToInstall(
                UpdateInfo(
                    state.build.displayName,
                    state.build.version.name,
                )
            )

            else -> IdeUpdatesResponse.NoUpdates
        }
    }
}
