package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope

/**
 * The "connected" section of the services list: one item per connected instance. Running it opens the
 * instance in the browser; removing it puts the instance into [disconnectServiceDialogState], which
 * shows the confirmation dialog.
 */
internal fun connectedServicesContent(
    connectedServices: List<ServiceInstance>,
    itemContentPadding: PaddingValues,
    localScope: CoroutineScope,
    statisticsManager: StatisticsManager,
    uriHandler: UriHandler,
    disconnectServiceDialogState: MutableState<ServiceInstance?>,
): @Composable () -> Unit = {
    Column {
        connectedServices.forEach { instance ->
            ConnectedDataloreItem(
                instance = instance,
                contentPadding = itemContentPadding,
                onRunRequest = { _, _ -> uriHandler.openUri(instance.instanceUrl) },
                onDisconnectRequest = { disconnectServiceDialogState.value = instance },
            )
        }
    }
}
