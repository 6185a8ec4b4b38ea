/*
 * Builds the collapsible "Available" section as a composable lambda whose body is the item list
 * from serviceItemsContent. A header click changes two things: it flips the in-memory expanded
 * state, which drives the column at once. It also launches a coroutine that flips the persisted
 * displayAvailableServices flag. Each of the two negates its own current value rather than copying
 * one into the other.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update
import androidx.compose.material.Text

import org.jetbrains.crystal.layout.CollapsibleColumn

/**
 * Returns a lambda rather than drawing anything itself. Every argument except the storage manager
 * and the expanded state is passed straight through to serviceItemsContent, which is rebuilt each
 * time the lambda composes.
 */
internal fun availableServicesContent(
    i18n: I18n,
    availableServicesExpandedState: MutableState<Boolean>,
    localScope: CoroutineScope,
    storageManager: StorageManager,
    availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
    navigator: Navigator,
    itemContentPadding: PaddingValues,
    connectServiceDialogState: MutableState<Boolean>,
    statisticsManager: StatisticsManager,
    serviceManager: ServiceManager,
): @Composable () -> Unit = {
    CollapsibleColumn(
        titleContent = { Text(i18n.tr("Available")) },
        accessibleContent = i18n.tr("Available"),
        expanded = availableServicesExpandedState.value,
        onHeaderClick = {
            availableServicesExpandedState.value = !availableServicesExpandedState.value
            localScope.launch { storageManager.storage.update { it.copy(displayAvailableServices = !it.displayAvailableServices) } }
        },
        expandedContent =
            serviceItemsContent(
                availableServiceGenerators = availableServiceGenerators,
                navigator = navigator,
                itemContentPadding = itemContentPadding,
                i18n = i18n,
                connectServiceDialogState = connectServiceDialogState,
                statisticsManager = statisticsManager,
                localScope = localScope,
                serviceManager = serviceManager,
            ),
    )
}
