package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.localEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.localRemoteEnvironmentId
import com.jetbrains.toolbox.ui.localSettingsManager
import com.jetbrains.toolbox.ui.localStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator

// Builds the action menu of an installed tool: the main items, then a separator and the
// quit, update, downgrade and uninstall items when any of them apply.
@Composable
internal fun InstalledToolMenu(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode?, Boolean?) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    quitAction: (() -> Unit)?,
    forceQuitAction: (() -> Unit)?,
    contextExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {
    val navigator = localNavigator.current
    // collectAsState recomposes the menu whenever settings change, so the build flag and the
    // welcome switch take effect without reopening the screen.
    val settingsDelegate = localSettingsManager.current.settings.collectAsState()
    val enterpriseToolboxSettingsDelegate = localEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    val statisticsManager = localStatisticsManager.current
    val i18n = localI18n.current

    // remember without keys keeps the statisticsManager from the first composition. The logging
    // lambdas stay the same across recompositions, so the menu open and close handlers below can
    // also be remembered without keys.
    val logMenuAction = remember {
        { uiAction: FusEnums.UIAction, uiItem: FusEnums.UISelectedItem ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.uiAction) {
                set(FusFieldDescriptions.UIAction::action, uiAction)
                set(FusFieldDescriptions.UIAction::item, uiItem)
            }
        }
    }

    val logMenuToggle = remember {
        { open : Boolean ->
            if (open)
                logMenuAction(FusEnums.UIAction.OPEN_MENU, FusEnums.UISelectedItem.MENU)
            else
                logMenuAction(FusEnums.UIAction.CLOSE_MENU, FusEnums.UISelectedItem.MENU)
        }
    }
    val logMenuItemClick = remember {
        { uiItem: FusEnums.UISelectedItem -> logMenuAction(FusEnums.UIAction.CLICK, uiItem) }
    }

    val settings = settingsDelegate.value
    // This is passed to getToolVersion for every version label below, so the update, skip,
    // downgrade and install-skipped items all follow the same display rule.
    val versionWithBuild = settings.advanced.showInstalledBuild

    val menuItems = mutableListOf<MenuItem>()
    if (toolState.hasSetupWizard) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("Setup wizard…"), onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.CONFIGURE_RESHARPER)
                        toolsListViewModel.launchSetupWizard(toolState.channelId, toolState.toolId)
                    }
                }, testTag = "InstalledToolMenu.SetupWizard"
            )
        )
    }
    val remDevId = localRemoteEnvironmentId.current
    // This item is offered only when the local counterpart is missing. The install uses just the
    // channelId.
    if (toolState.description.localCounterpartStatus.isMissing) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("Download locally"), onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.DOWNLOAD_LOCAL)
                        toolsListViewModel.installLocalCounterpart(toolState.channelId)
                    }
                }, testTag = "InstalledToolMenu.DownloadLocally"
            )
        )
    }
    // Settings is always listed, so the menu layout stays stable. It is disabled unless the tool
    // is installed and has settings.
    menuItems.add(
        MenuItem(
            text = i18n.tr("Settings"),
            enabled = toolState.isInstalled && toolState.settingsAvailable,
            onClick = remember(statisticsManager, navigator, remDevId, toolState) {
                {
                    logMenuItemClick(FusEnums.UISelectedItem.SETTINGS)
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        set(FusFieldDescriptions.UISettings.navigation, FusEnums.UINavigation.SETTINGS)
                    }
                    navigator.navigate(
                        Screen.InstalledToolMeta(
                            remoteEnvironmentId = remDevId, toolData = InstalledToolData(
                                channelId = toolState.channelId,
                                toolId = toolState.toolId,
                                build = toolState.build,
                                version = toolState.version,
                                toolName = toolState.name
                            )
                        )
                    )
                }
            },
            testTag = "InstalledToolMenu.Settings"
        )
    )

    if (toolState.hasWhatsNew) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("What's new"), onClick = remember(statisticsManager, toolState, navigator, remDevId) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)
                        statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                            set(FusFieldDescriptions.UISettings.navigation, FusEnums.UINavigation.TOOL_CHANGE_LOG)
                            // The build field is logged only when known. Version is always logged.
                            if (toolState.build != null) {
                                set(FusFieldDescriptions.UISettings.build, toolState.build)
                            }
                            set(FusFieldDescriptions.UISettings.version, toolState.version)
                        }
                        navigator.navigate(
                            Screen.NewToolChangelog(
                                remoteEnvironmentId = remDevId,
                                productName = toolState.name,
                                productId = toolState.toolId,
                                version = toolState.version,
                                build = toolState.build,
                                channelId = toolState.channelId,
                                from = null,
                                to = null
                            )
                        )
                    }
                }, testTag = "InstalledToolMenu.WhatsNew"
            )
        )
    }

    // Always listed, and disabled when no other versions are available.
    menuItems.add(
        MenuItem(
            text = i18n.tr("Other versions"),
            enabled = toolState.otherVersionsAreAvailable,
            onClick = remember(navigator, remDevId, toolState) {
                {
                    logMenuItemClick(FusEnums.UISelectedItem.OTHER_VERSIONS)
                    navigator.navigate(Screen.NewToolVersions(remDevId, toolState.toolId, toolState.name))
                }
            },
            testTag = "InstalledToolMenu.OtherVersions"
        )
    )

    val menuRunAsMode = toolState.runAsModes.fromMenu
    // The run-as item is offered only for a runnable tool that has no child tools and has a mode
    // meant for the menu. The when below covers both RunAsMode values, so it has no else branch.
    if (toolState.childTools.isEmpty() && menuRunAsMode != null && toolState.canRun) {
        val runAsData = when (menuRunAsMode) {
            RunAsMode.RunAsUser -> Triple(
                i18n.tr("Run as current user"),
                FusEnums.UISelectedItem.RUN_AS_USER,
                "InstalledToolMenu.RunAsCurrentUser"
            )

            RunAsMode.RunAsAdministrator -> Triple(
                i18n.tr("Run as administrator"),
                FusEnums.UISelectedItem.RUN_AS_ADMIN,
                "InstalledToolMenu.RunAsAdministrator"
            )
        }
        menuItems.add(
            MenuItem(runAsData.first, onClick = remember(runAsData.second, menuRunAsMode, onLaunchRequest) {
                {
                    logMenuItemClick(runAsData.second)
                    // Null as the second argument leaves the split or regular choice to the
                    // launcher.
                    onLaunchRequest(menuRunAsMode, null)
                }
            }, testTag = runAsData.third)
        )
    }
    // A null value means split mode is not offered, so no item is added. A true value means the
    // alternative mode is already chosen, so the item offers Regular mode instead. The launch
    // request then passes the negated flag with no run-as mode.
    toolState.runInSplitMode?.let { alternativeLaunchModePressed ->
        if (toolState.canRun) {
            val runInSplitModeData = if (!alternativeLaunchModePressed) {
                Triple(
                    "Run in Split mode",
                    FusEnums.UISelectedItem.RUN_IN_SPLIT_MODE,
                    "InstalledToolMenu.RunInSplitMode"
                )
            } else {
                Triple(
                    "Run in Regular mode", FusEnums.UISelectedItem.RUN_IN_REGULAR_MODE,
                    "InstalledToolMenu.RunInRegularMode"
                )
            }
            menuItems.add(
                MenuItem(runInSplitModeData.first, onClick = remember(runInSplitModeData.second, alternativeLaunchModePressed, onLaunchRequest) {
                    {
                        logMenuItemClick(runInSplitModeData.second)
                        // A null run-as mode together with the flipped flag asks for a plain
                        // launch in the other mode. Example: if the value is false, the label is
                        // "Run in Split mode" and the request carries true.
                        onLaunchRequest(null, !alternativeLaunchModePressed)
                    }
                }, testTag = runInSplitModeData.third)
            )
        }
    }

    // Unlike most items, showing logs is not reported to statistics.
    val showLogs = MenuItem(
        text = i18n.tr("Show log files"),
        enabled = true,
        destructive = false,
        onClick = remember(toolsListViewModel, toolState) {
            {
                toolsListViewModel.showLogs(toolState.channelId)
            }
        },
        testTag = "InstalledToolMenu.ShowLogFiles"
    )
    menuItems.add(showLogs)

    // Items shown after a separator at the end of the menu
    val underSeparator = mutableListOf<MenuItem>()
    if (quitAction != null) {
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Quit"), onClick = remember(quitAction) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN)
                        quitAction()
                    }
                }, testTag = "InstalledToolMenu.Shutdown"
            )
        )
    }
    // Force Quit shares the SHUTDOWN statistics item with Quit, so the two clicks are logged the
    // same way.
    if (forceQuitAction != null) {
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Force Quit"), onClick = remember(forceQuitAction) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN)
                        forceQuitAction()
                    }
                }, destructive = true, testTag = "InstalledToolMenu.Shutdown"
            )
        )
    }
    toolState.updateItem?.let { item ->
        val toolVersion = getToolVersion(item, versionWithBuild)
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Update to {{version}}", "version" to toolVersion),
                enabled = toolState.canBeUpdated,
                accessibleText = i18n.tr(
                    "Update to {{version}}",
                    "version" to accessibleVersion(toolVersion),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.UPDATE)
                        toolsListViewModel.updateApplication(toolState.channelId)
                    }
                },
                testTag = "InstalledToolMenu.Update",
            )
        )
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Skip {{version}}", "version" to toolVersion),
                enabled = toolState.canUpdateBeSkipped,
                accessibleText = i18n.tr(
                    "Skip {{version}}",
                    "version" to accessibleVersion(toolVersion),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.SKIP_UPDATE)
                        // This reads the update item again from toolState instead of using the
                        // outer item. If there is no update item or it has no distributionId, the
                        // click is still logged but nothing is skipped.
                        toolState.updateItem?.let { updateItem ->
                            updateItem.distributionId?.let {
                                toolsListViewModel.skipUpdate(toolState.channelId, it.buildNumber)
                            }
                        }
                    }
                },
                testTag = "InstalledToolMenu.SkipUpdate",
            )
        )
    }
    // Downgrade uses canBeUpdated for its enabled state, the same condition as Update.
    toolState.downgradeItem?.let { item ->
        val toolVersion = getToolVersion(item, versionWithBuild)
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Downgrade to {{version}}", "version" to toolVersion),
                enabled = toolState.canBeUpdated,
                accessibleText = i18n.tr(
                    "Downgrade to {{version}}",
                    "version" to accessibleVersion(toolVersion),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.DOWNGRADE)
                        toolsListViewModel.downgrade(toolState.channelId)
                    }
                },
                testTag = "InstalledToolMenu.Downgrade",
            )
        )
    }
    // Installing a skipped version is also gated by canBeUpdated.
    toolState.skippedUpdateItem?.let { item ->
        val toolVersion = getToolVersion(item, versionWithBuild)
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Install skipped {{version}}", "version" to toolVersion),
                enabled = toolState.canBeUpdated,
                accessibleText = i18n.tr(
                    "Install skipped {{version}}",
                    "version" to accessibleVersion(toolVersion),
                ),
                onClick = remember(toolsListViewModel, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.INSTALL_SKIPPED)
                        toolsListViewModel.updateToSkipped(toolState.channelId)
                    }
                },
                testTag = "InstalledToolMenu.InstallSkipped",
            )
        )
    }
    // This item appears only when the internal welcome setting is on. Its label is not translated
    // and its click is not logged.
    val developerToolsEnabled = settingsDelegate.value.`internal`.welcome
    if (developerToolsEnabled) {
        underSeparator.add(
            MenuItem(
                "Welcome screen",
                accessibleText = "Welcome screen",
                onClick = remember(navigator, toolState) {
                    {
                        navigator.navigate(Screen.Welcome(channelId = toolState.channelId))
                    }
                },
                testTag = "InstalledToolMenu.WelcomeScreen",
            )
        )
    }
    // Uninstall is listed whenever it is allowed, but it can only be clicked while the tool is
    // idle.
    if (toolState.isUninstallationAllowed) {
        underSeparator.add(
            MenuItem(
                text = i18n.tr("Uninstall…"),
                enabled = toolState.isIdle,
                destructive = true,
                accessibleText = i18n.tr("Uninstall…"),
                onClick = remember(onUninstallRequest, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.UNINSTALL)
                        onUninstallRequest(NewToolUninstallInfo(toolState.channelId, toolState.name))
                    }
                },
                testTag = "InstalledToolMenu.Uninstall",
            )
        )
    }
    // Enterprise settings may be null, and the flag inside may be null too. Either case leaves
    // this item out, as does an explicit false. The item goes into the main list even though it is
    // built after the trailing items, so it still appears above the separator.
    val allowUnmanagedIdeInstallation = enterpriseToolboxSettingsDelegate.value?.allowUnmanagedIdeInstallation
    if (allowUnmanagedIdeInstallation?.value == true) {
        menuItems.add(
            MenuItem(
                text = i18n.tr("Install an unmanaged instance"),
                enabled = true,
                onClick = remember(onInstallUnmanagedRequest, toolState) {
                    {
                        logMenuItemClick(FusEnums.UISelectedItem.INSTALL_AN_UNMANAGED_INSTANCE)
                        onInstallUnmanagedRequest(
                            NewToolInstallUnmanagedInfo(
                                toolState.toolId,
                                toolState.name,
                                toolState.version,
                                toolState.build
                            )
                        )
                    }
                },
                testTag = "InstalledToolMenu.InstallAnUnmanagedInstance"
            )
        )
    }

    // The separator is added only when at least one trailing item exists. This keeps the menu from
    // ending in a bare separator, for example for an idle tool with no update, no quit actions and
    // uninstall not allowed.
    if (underSeparator.isNotEmpty()) {
        menuItems.add(MenuSeparator())
        menuItems.addAll(underSeparator)
    }

    ItemMenu(
        onMenuOpen = remember { { logMenuToggle(true) } },
        onMenuClose = remember { { logMenuToggle(false) } },
        items = menuItems,
        isExpandedState = contextExpandedState,
        contentIcon = { tooltip ->
            MoreIcon(contentDescriptionTooltip = tooltip, i18n.tr("{{toolName}} menu", "toolName" to toolState.name))
        },
        accessibleText = i18n.tr("Tool actions"),
        modifier = Modifier.testTag("installedToolMenu")
    )
}
