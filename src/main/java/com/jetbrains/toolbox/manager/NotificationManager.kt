/*
 * Shows and clears a self-update failure notification that carries a link. It also shows a
 * progress notification for a device, driven by a flow of progress states.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import java.net.URL
import kotlinx.coroutines.flow.Flow

interface NotificationManager {

    fun showSelfUpdateFailNotification(title: LocalizableString, url: URL)

    fun clearSelfUpdateFailNotification()

    /**
     * Takes a flow of ProgressNotification states and a disconnectDevice callback for the
     * notification to use.
     */
    suspend fun showCWMProgressNotification(
        deviceName: String,
        deviceStateFlow: Flow<ProgressNotification>,
        disconnectDevice: () -> Unit,
    )
}
