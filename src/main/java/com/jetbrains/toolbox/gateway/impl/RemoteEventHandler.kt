/*
 * Connects the agent's event service to the local UI for one environment connection. `configure`
 * gets the event stub from the RPC client and collects two streams inside one `coroutineScope`. It
 * therefore suspends until both streams end, and a failure in either one cancels the other.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcClient
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

/**
 * Shows what the remote agent reports while connected: its info messages in the window, its
 * errors as notifications, and opens the URLs it asks for.
 */
class RemoteEventHandler(
    private val notifications: Notifications,
    private val snackbarManager: SnackbarManager,
    private val urlHandler: UrlHandler,
) : RemoteToolboxConfigurationProvider {
    override suspend fun configure(rpc: RpcClient, devEnvironment: DevEnvironment) {
        val events = rpc.withService<EventService>()
        coroutineScope {
            // Notifications are collected in a child coroutine because `collect` does not return
            // while the stream is open; collecting them inline would keep the URL stream below
            // from ever starting.
            launch {
                events.notifications().collect { notification ->
                    Logger.info { "${devEnvironment.id}: ${notification.level} ${notification.message}" }
                    when (notification.level) {
                        NotificationDto.Level.Info -> snackbarManager.showSnackbar(snackbarManager.inAppNotification(notification.message))
                        NotificationDto.Level.Error -> notifications.showErrorMessage(notification.message)
                    }
                }
            }
            // This stream is collected in the calling coroutine. URLs are opened one at a time, so
            // a slow open delays the next one.
            events.openUrlRequests().collect { url -> urlHandler.openUrl(url) }
        }
    }
}
