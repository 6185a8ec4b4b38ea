package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.navigation.changeTabToProjects
import com.jetbrains.toolbox.ui.navigation.changeTabToServices
import com.jetbrains.toolbox.ui.navigation.changeTabToTools
import com.jetbrains.toolbox.viewmodel.MainTabsState
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import java.util.UUID
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.ShortcutSubscriptionScope

// Helpers that read and write the compose state of the main view, register the tab hotkeys
// and fill in the statistics events of the main menu.

private fun warning(notification: State<SimpleNotification>): SimpleNotification = notification.value

private fun MutableState<SimpleNotification>.warningCopy(): SimpleNotification = value

private fun MutableState<SimpleNotification>.setWarningCopy(notification: SimpleNotification) {
    value = notification
}

private fun State<List<Pair<UUID, NotificationManagerImpl.Companion.CWMNotification>>>.notificationList(): List<Pair<UUID, NotificationManagerImpl.Companion.CWMNotification>> = value

private fun State<NotificationManagerImpl.Companion.CWMNotification.ProgressItem>.progressState(): NotificationManagerImpl.Companion.CWMNotification.ProgressItem = value

private fun State<MainTabsState>.tabsState(): MainTabsState = value

// Hotkeys switching between the tabs; the services hotkey exists only while the services tab is shown.
private fun registerTabShortcuts(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>,
    scope: ShortcutSubscriptionScope,
) {
    scope.addShortcut(changeTabToTools) {
        // Every hotkey switch is logged with the HOTKEY generator before the tab changes.
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Tools)
    }
    scope.addShortcut(changeTabToProjects) {
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Projects)
    }
    // The tab list is read once, at registration. If the services tab appears later, its hotkey
    // exists only after the shortcuts are registered again.
    if (tabsState.value.tabs.contains(Tab.Services)) {
        scope.addShortcut(changeTabToServices) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Services)
        }
    }
}

private fun MutableState<TextFieldValue>.toolFilter(): TextFieldValue = value

private fun MutableState<TextFieldValue>.setToolFilter(it: TextFieldValue) {
    value = it
}

private fun MutableState<TextFieldValue>.projectFilter(): TextFieldValue = value

private fun MutableState<TextFieldValue>.setProjectFilter(it: TextFieldValue) {
    value = it
}

private fun MutableState<TextFieldValue>.serviceFilter(): TextFieldValue = value

private fun MutableState<TextFieldValue>.setServiceFilter(it: TextFieldValue) {
    value = it
}

private fun selectTabByIndex(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>,
    newIndex: Int,
    generator: FusEnums.UIGenerator,
) {
    // The generator comes from the caller, so mouse and hotkey switches are told apart in the same
    // selfTabs counter.
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
    // newIndex must lie within tabsState.value.tabs, or the list lookup throws
    // IndexOutOfBoundsException. The tab list is read at call time, so the index refers to the
    // tabs shown now.
    mainTabsViewModel.selectTab(tabsState.value.tabs[newIndex])
}

// Each tab keeps its own filter text; anything other than tools and projects uses the service filter.
private fun updateSelectedFilter(tabsState: State<MainTabsState>, toolFilter: MutableState<TextFieldValue>, projectFilter: MutableState<TextFieldValue>, serviceFilter: MutableState<TextFieldValue>, it: TextFieldValue) {
    // Only the selected tab's filter changes. The else branch covers Services and any other tab,
    // so they all share one filter.
    when (tabsState.value.selectedTab) {
        Tab.Tools -> toolFilter.setToolFilter(it)
        Tab.Projects -> projectFilter.setProjectFilter(it)
        else -> serviceFilter.setServiceFilter(it)
    }
}

private fun State<SelfUpdateViewState>.selfUpdates(): SelfUpdateViewState = value

private fun MutableState<Boolean>.displayTooltip(): Boolean = value

private fun MutableState<Boolean>.setDisplayTooltip(displayTooltip: Boolean) {
    value = displayTooltip
}

private fun MutableState<Boolean>.restartToUpdateDialogVisible(): Boolean = value

private fun MutableState<Boolean>.setRestartToUpdateDialogVisible(visible: Boolean) {
    value = visible
}

private fun State<Boolean>.isConnectedToEnterprise(): Boolean = value

/**
 * The three settings loggers set the same action and generator. They differ only in which event
 * description they fill.
 */
private fun FusFieldDescriptions.UISettings.logSettingsOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

private fun State<ToolboxEnterpriseAccount?>.activeEnterpriseAccount(): ToolboxEnterpriseAccount? = value

private fun State<EnterpriseConfig?>.enterpriseConfig(): EnterpriseConfig? = value

private fun FusFieldDescriptions.UISettings.logAccountSettingsOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

private fun FusFieldDescriptions.UISettings.logEnterpriseSettingsOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

/**
 * The documentation link is recorded against Toolbox itself, with "documentation" as its link
 * type.
 */
private fun FusFieldDescriptions.UIToolAction.DocumentationHandler() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    tool = WellKnownApplications.Toolbox
    linkType = "documentation"
}

private fun MutableState<Boolean>.confirmRestartToUpdate(selfUpdateViewModel: SelfUpdateViewModel, it: EventGenerator) {
    // The dialog is hidden before update(true) starts, so it closes even when the update call does
    // not return.
    setRestartToUpdateDialogVisible(false)
    selfUpdateViewModel.update(true)
}

/**
 * Dismissing only hides the dialog and starts no update.
 */
private fun MutableState<Boolean>.dismissRestartToUpdateDialog(it: EventGenerator) {
    setRestartToUpdateDialogVisible(false)
}
