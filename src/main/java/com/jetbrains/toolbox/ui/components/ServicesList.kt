/*
 * Renders the services screen as a scrollable list of connected service instances matching the
 * filter, plus service generators that have no connected instance yet, or a "No services found"
 * message when both lists are empty. ServicesList reads its managers from composition locals and
 * holds the screen-level state. It passes that state into servicesListColumnContent, so rows can
 * request actions that are resolved here. A non-null disconnect state opens a confirmation dialog
 * whose confirm button disconnects that instance in a coroutine. The Datalore row and the menus
 * below supply open-in-browser, About and Remove actions to those rows.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.foundation.layout.PaddingValues

import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlinx.coroutines.launch

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ServicesList(
    filter: String = "",
    itemContentPadding: PaddingValues = DefaultGatewayItemContentPadding,
) {
    val statsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val navigator = LocalNavigator.current
    val localizations = LocalI18n.current

    val storageState = storageManager.storage.collectAsState()
    val serviceInstancesState = serviceManager.serviceInstances.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // Holds the instance waiting for removal confirmation; null means no dialog is shown. Because
    // it uses rememberSaveable, the pending choice is meant to survive recreation, not just
    // recomposition.
    val disconnectServiceDialogState = rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    val connectServiceDialogState = rememberSaveable { mutableStateOf(false) }
    // Keyed on filter, so every filter change recreates this state. A non-empty filter, for
    // example "py", always starts the section expanded. An empty filter falls back to the stored
    // displayAvailableServices preference.
    val availableServicesExpandedState = remember(filter) {
        mutableStateOf(filter.isNotEmpty() || storageState.value.displayAvailableServices)
    }

    // Instances match on the filter alone, while generators below also take the localizations. A
    // generator counts as connected only when some instance's parent is that exact object, because
    // the check uses reference equality (===), not equals.
    val connectedServices = serviceInstancesState.value.filter { it.matches(filter) }
    // Generators that have no connected instance yet
    val availableServices = serviceManager.serviceGenerators
        .filterNot { serviceInstancesState.value.any { instance -> instance.parent === it } }
        .filter { it.matches(filter, localizations) }

    // The return ends composition before the dialog block below, so no dialog is drawn while both
    // lists are empty.
    if (connectedServices.isEmpty() && availableServices.isEmpty()) {
        NoContent(localizations.tr("No services found"))
        return
    }

    ScrollableColumn(
        modifier = Modifier.fillMaxSize(),
        scrollbarPadding = PaddingValues()
    ) {
        VerticalZebra(1.unit) {
            // servicesListColumnContent returns a content lambda that is applied to the zebra's
            // receiver through (this). The state holders are passed as MutableState so rows can
            // change them and this screen recomposes.
            servicesListColumnContent(
                availableServiceGenerators = availableServices,
                serviceInstances = serviceInstancesState,
                connectedServices = connectedServices,
                itemContentPadding = itemContentPadding,
                localScope = coroutineScope,
                statisticsManager = statsManager,
                uriHandler = uriHandler,
                disconnectServiceDialogState = disconnectServiceDialogState,
                i18n = localizations,
                availableServicesExpandedState = availableServicesExpandedState,
                storageManager = storageManager,
                navigator = navigator,
                connectServiceDialogState = connectServiceDialogState,
                serviceManager = serviceManager,
            )(this)
        }
    }
    // The dialog wording depends on requiresLogin. Services that need a login get "Sign out"
    // wording, and all others get "Remove".
    disconnectServiceDialogState.value?.let { instance ->
        val dialogTitle = if (instance.parent.requiresLogin) {
            localizations.tr("Sign out")
        } else localizations.tr("Remove")

        // Confirming starts the disconnect on the composition's scope and then clears the state at
        // once. The dialog therefore closes without waiting for the disconnect to finish.
        val confirmDialog = remember(coroutineScope, serviceManager, instance, statsManager, disconnectServiceDialogState) {
            { eventGenerator: EventGenerator ->
                coroutineScope.launch {
                    serviceManager.disconnect(instance.id)
                }
                disconnectServiceDialogState.value = null
            }
        }

        // Dismissing only clears the state and leaves the instance connected.
        val dismissDialog = remember(disconnectServiceDialogState) {
            { it: EventGenerator ->
                disconnectServiceDialogState.value = null
            }
        }

        Dialog(
            primaryButton = dialogTitle,
            onPrimaryAction = confirmDialog,
            dismissButton = localizations.tr("Cancel"),
            onDismissAction = dismissDialog,
        ) {
            Text(
                if (instance.parent.requiresLogin)
                    localizations.tr("Are you sure you want to sign out of {{service}}?", "service" to instance.name)
                else
                    localizations.tr("Are you sure you want to remove {{service}}?", "service" to instance.name)
            )
        }
    }
}

@Composable
private fun TextWithLinkIcon(title: String) {
    // The [icon]link-icon[/icon] tag in the string is resolved through the inlineIcons key with
    // the same name. TaggedText draws the external-link icon right after the title, under a hand
    // cursor.
    TaggedText(
        "$title [icon]link-icon[/icon]",
        Modifier.cursor(PointerIcon.Hand),
        inlineIcons = mapOf("link-icon" to { iconModifier ->
            Icon(
                GenericImageKeys.externalLink,
                contentDescription = null,
                modifier = iconModifier,
            )
        })
    )
}

@Composable
internal fun ConnectedDataloreItem(
    instance: ServiceInstance,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    onRunRequest: (launcher: Launcher, uiGenerator: FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    // Name and icon come from the parent's info flow, so the row recomposes when that service info
    // changes.
    val serviceInfoState = instance.parent.info.collectAsState()
    val localizations = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    // A right-click sets the same expanded state that ItemMenu receives below. The context menu
    // and the action menu are therefore one menu.
    val onContextMenu = remember { { contextMenuExpandedState.value = true } }
    val contextMenuModifier = Modifier.onRightClick(false, onContextMenu)
    LargeItem(
        title = { ItemTitle(serviceInfoState.value.name) },
        modifier = contextMenuModifier,
        onClick = remember(onRunRequest) {
            {
                // A plain click has the same effect as the menu's "Open in browser" entry, and
                // both report MOUSE as the UI generator.
                onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
            }
        },
        contentPadding = contentPadding,
        description = {
            TextWithLinkIcon(instance.domain)
        },
        icon = { size ->
            ImageFromDataUrl(
                imageContent = serviceInfoState.value.icon,
                modifier = Modifier.size(size),
                contentDescription = localizations.tr("{{service}} logo", "service" to serviceInfoState.value.name)
            )
        },
        action = {
            ConnectedDataloreMenu(
                serviceInfoState.value,
                onRunRequest,
                onDisconnectRequest,
                contextMenuExpandedState
            )
        }
    )
}

@Composable
private fun ConnectedDataloreMenu(
    service: Service,
    onRunRequest: (launcher: Launcher, uiGenerator: FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
    contextExpandedState: MutableState<Boolean>
) {
    val navigator = LocalNavigator.current
    val localizations = LocalI18n.current

    // Used as the menu's tooltip, naming the service the actions apply to.
    val styledTextContent = localizations.tr("{{service}} service actions", "service" to service.name)
    val openInBrowserLabel = localizations.tr("Open in browser")
    val openInBrowserAction = remember(onRunRequest) {
        {
            onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
        }
    }

    // Custom row content that places a small external-link icon after the label.
    // openInBrowserLabel stays as the accessible text.
    val openInBrowserText: @Composable (Boolean) -> Unit = {
        Row {
            Text(localizations.tr("Open in browser"))
            Spacer(Modifier.width(0.25.unit))
            Icon(
                GenericImageKeys.externalLink,
                contentDescription = null,
                modifier = Modifier.size(2.unit),
            )
        }
    }

    val aboutService = localizations.tr("About {{service}}", "service" to service.name)
    // Keyed on navigator and service so the lambda always navigates to the overview of the current
    // service id.
    val aboutServiceAction: () -> Unit = remember(navigator, service) {
        { navigator.navigate(Screen.ServiceOverview(service.id)) }
    }

    val removeLabel = localizations.tr("Remove…")

    // Remove performs no disconnect here and only calls the caller's request.
    val removeAction = onDisconnectRequest

    // Drawn in the palette's red status color to mark the destructive entry.
    val removeText: @Composable (Boolean) -> Unit = {
        Text(
            localizations.tr("Remove…"),
            color = CrystalPalette.Statuses.red.current,
        )
    }

    // Menu order is open in browser, About, a separator, then Remove, which keeps the destructive
    // action apart at the bottom.
    val menuActions: List<MenuItem> = listOf(
        MenuItem(
            onClick = openInBrowserAction,
            accessibleContent = openInBrowserLabel,
            content = openInBrowserText
        ),
        MenuItem(
            aboutService,
            onClick = aboutServiceAction
        ),
        MenuSeparator(),
        MenuItem(
            onClick = removeAction,
            accessibleContent = removeLabel,
            content = removeText
        )
    )

    ItemMenu(
        tooltip = styledTextContent,
        items = menuActions,
        contextExpandedState = contextExpandedState
    )
}

@Composable
internal fun DisconnectedServiceMenu(
    service: Service,
    contextExpandedState: MutableState<Boolean>
) {
    val navigator = LocalNavigator.current
    val localizations = LocalI18n.current

    val aboutService = localizations.tr("About")
    // The label is a plain "About" without the service name, unlike the connected menu. The
    // tooltip below carries the name instead.
    val aboutServiceAction: () -> Unit = remember(navigator, service) {
        { navigator.navigate(Screen.ServiceOverview(service.id)) }
    }

    val actions = listOf(
        MenuItem(
            aboutService,
            onClick = aboutServiceAction
        )
    )

    // The menu has a single About entry and shares the row's expanded state, the same way the
    // connected menu does.
    ItemMenu(
        localizations.tr("{{service}} service actions", "service" to service.name),
        actions,
        contextExpandedState = contextExpandedState
    )
}
