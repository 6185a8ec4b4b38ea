package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.layout.defaultGatewayItemContentPadding
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit

private val AvailableToolActionSize = 2.5.unit
internal val PendingStatusDisplayTimeout = 1.seconds
internal val DelayedStatusDisplayTimeout = 2.seconds

@Composable
fun InstalledTool(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    draggable: Boolean,
    opening: Boolean,
    modifier: Modifier = Modifier,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {

    val layoutDirection = LocalLayoutDirection.current

    val gatewayIntegration = LocalGatewayIntegration.current

    val i18n = LocalI18n.current

    val isFocused = remember { mutableStateOf(false) }
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    val mode = toolState.description.mode
    val beingConfiguredByEnterprise = toolState.isBeingConfiguredByEnterprise
    // Reset whenever the description mode or the enterprise configuration state changes
    val displayConfigurationByEnterpriseStatus = remember(mode, beingConfiguredByEnterprise) { mutableStateOf(false) }
    val showEnterpriseConfigurationInProgressDialog = remember { mutableStateOf(false) }


    val itemContentPadding = defaultGatewayItemContentPadding

    val licenseUIEnabledState = toolsListViewModel.licenseUIEnabled.collectAsState()

    val settings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()

    // A missing settings object or a missing flag both count as not allowed.
    val showUnmanagedToolInstallation =
        toolState.isUnmanaged && settings?.allowUnmanagedIdeInstallation?.value == true

    // Read here so this composable recomposes when the dialog is shown or hidden.
    val showEnterpriseConfigurationInProgressDialogState = showEnterpriseConfigurationInProgressDialog.value
    // No keys needed: it only touches a remembered holder, whose instance never changes.
    val onCloseRequest = remember { { _: EventGenerator -> showEnterpriseConfigurationInProgressDialog.value = false } }
    // Keyed on the status holder as well, so a new lambda is built whenever that holder is
    // recreated by a mode or enterprise-state change. The dialog is hidden first; handleClick gets
    // the same holder and may show it again.
    val onOpenRequest = remember(toolState, showUnmanagedToolInstallation, toolsListViewModel, displayConfigurationByEnterpriseStatus, onLaunchRequest) {
        { _: EventGenerator ->
            showEnterpriseConfigurationInProgressDialog.value = false
            handleClick(
                toolState,
                showUnmanagedToolInstallation,
                toolsListViewModel,
                onLaunchRequest,
                displayConfigurationByEnterpriseStatus,
                showEnterpriseConfigurationInProgressDialog,
                true
            )
        }
    }
    EnterpriseConfigurationInProgressDialog(
        showEnterpriseConfigurationInProgressDialogState,
        onCloseRequest,
        onOpenRequest
    )

    // License state is read inside the lambda, so a change is picked up where the title is
    // composed.
    val installedToolTitle = @Composable {
        ToolTitleFlowRow(
            title = { InstalledToolTitleContent(toolState, i18n) },
            license = { InstalledToolLicenseContent(toolState, licenseUIEnabledState.value) },
        )
    }

    val accessibleDescription = localize(toolState.accessibleContent, i18n)

    // Remembered so the modifier chain gets the same callback instance on every recomposition.
    val onFocusChangedLambda: (FocusState) -> Unit = remember { { focusState -> isFocused.value = focusState.isFocused } }
    val toolItemModifier = modifier
        .onFocusChanged(onFocusChangedLambda)
        .onRightClick(onRightClick = remember { { contextMenuExpandedState.value = true } })
        .testTag(ToolsListTestTags.installedToolTestTag(toolState.name))

    // Start and end are resolved for the current layout direction when this composable runs.
    val contentPadding = PaddingValues(
        start = itemContentPadding.calculateStartPadding(layoutDirection),
        top = itemContentPadding.calculateTopPadding(),
        end = itemContentPadding.calculateEndPadding(layoutDirection),
        bottom = itemContentPadding.calculateBottomPadding()
    )

    // Status is read on each icon composition, so a reset of the status holder shows up right
    // away.
    val leadingIcon = @Composable { size: Dp ->
        ToolIcon(
            iconBuilder = toolState,
            size = size,
            showToolIcon = displayConfigurationByEnterpriseStatus.value
        )
    }

    // Only tools that can run and have no child tools react to a click
    val onClick = if (toolState.childTools.isEmpty() && toolState.canRun) {
        // Same keys as onOpenRequest, so the row click and the dialog's open action always see the
        // same state holders. The only difference is the final flag.
        remember(toolState, showUnmanagedToolInstallation, toolsListViewModel, displayConfigurationByEnterpriseStatus, onLaunchRequest) {
            {
                handleClick(
                    toolState,
                    showUnmanagedToolInstallation,
                    toolsListViewModel,
                    onLaunchRequest,
                    displayConfigurationByEnterpriseStatus,
                    showEnterpriseConfigurationInProgressDialog,
                    false
                )
            }
        }
    } else {
        // With a null handler, Tool gets no click action for this row.
        null
    }

    val description: @Composable ColumnScope.() -> Unit = {
        val description = toolState.description

        ToolDescription(
            description = description,
            showToolIcon = displayConfigurationByEnterpriseStatus.value,
            isOpeningTool = opening,
            cancelAction = remember(toolsListViewModel, toolState) { { toolsListViewModel.cancel(toolState.channelId) } },
            modifier = Modifier.padding(end = 1.5.unit)
        )
    }

    Tool(
        title = installedToolTitle,
        accessibleContentDescription = accessibleDescription,
        modifier = toolItemModifier,
        contentPadding = contentPadding,
        leadingIcon = leadingIcon,
        draggable = draggable,
        onClick = onClick,
        description = description,
        menu = {
            InstalledToolMenu(
                toolState = toolState,
                toolsListViewModel = toolsListViewModel,
                i18n = i18n,
                gatewayIntegration = gatewayIntegration,
                isFocused = isFocused,
                onLaunchRequest = onLaunchRequest,
                onUninstallRequest = onUninstallRequest,
                isContextMenuExpanded = contextMenuExpandedState,
                onInstallUnmanagedRequest = onInstallUnmanagedRequest
            )
        }
    )
}
