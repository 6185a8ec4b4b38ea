/*
 * Assembles the services list as up to two stacked section islands. The first lists connected
 * services and the second lists available generators; each is composed only when its own condition
 * holds. The function takes every dependency either section needs and passes each one to the
 * section builder that uses it.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.SectionIsland

/**
 * The connected section is shown or hidden based on serviceInstances.value, but it renders the
 * separate connectedServices list. Reading .value inside the lambda subscribes the composition to
 * that State, so the island appears or disappears as instances are added or removed. For example,
 * if serviceInstances is empty, nothing is shown even when connectedServices has entries.
 */
internal fun servicesListColumnContent(
    availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
    serviceInstances: State<List<ServiceInstance>>,
    connectedServices: List<ServiceInstance>,
    itemContentPadding: PaddingValues,
    localScope: CoroutineScope,
    statisticsManager: StatisticsManager,
    uriHandler: UriHandler,
    disconnectServiceDialogState: MutableState<ServiceInstance?>,
    i18n: I18n,
    availableServicesExpandedState: MutableState<Boolean>,
    storageManager: StorageManager,
    navigator: Navigator,
    connectServiceDialogState: MutableState<Boolean>,
    serviceManager: ServiceManager,
): @Composable ColumnScope.() -> Unit = {
    if (serviceInstances.value.isNotEmpty()) {
        // Only the disconnect-dialog state, URI handler and statistics manager feed this island.
        // It does not receive i18n, navigation or storage.
        SectionIsland(
            content =
                connectedServicesContent(
                    connectedServices = connectedServices,
                    itemContentPadding = itemContentPadding,
                    localScope = localScope,
                    statisticsManager = statisticsManager,
                    uriHandler = uriHandler,
                    disconnectServiceDialogState = disconnectServiceDialogState,
                ),
        )
    }
    if (availableServiceGenerators.isNotEmpty()) {
        // This island depends only on the plain generator list, which is not observed State. An
        // empty list therefore omits the whole section, including its header and any persisted
        // expansion.
        SectionIsland(
            content =
                availableServicesContent(
                    i18n = i18n,
                    availableServicesExpandedState = availableServicesExpandedState,
                    localScope = localScope,
                    storageManager = storageManager,
                    availableServiceGenerators = availableServiceGenerators,
                    navigator = navigator,
                    itemContentPadding = itemContentPadding,
                    connectServiceDialogState = connectServiceDialogState,
                    statisticsManager = statisticsManager,
                    serviceManager = serviceManager,
                ),
        )
    }
}
