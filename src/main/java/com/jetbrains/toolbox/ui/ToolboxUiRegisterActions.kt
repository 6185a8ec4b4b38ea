/*
 * Binds keyboard shortcuts to navigation, update checks, quitting and internal-only screens by
 * registering one handler per action on the given key handler. Each handler returns a Boolean to
 * the key handler; the internal-screen handlers return false when their setting is off, and the
 * others return true after acting, except going back.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.NavigateBack
import com.jetbrains.toolbox.ui.navigation.NavigateToGateway
import com.jetbrains.toolbox.ui.navigation.NavigateToKitchenSink
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import kotlinx.coroutines.launch
import org.jetbrains.crystal.KeyEventHandler
import org.jetbrains.crystal.addShortcut
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.window.WindowState
import org.jetbrains.crystal.WindowDescriptor

internal fun registerActions(
    navigator: Navigator,
    wideMode: Boolean,
    ui: ToolboxUi,
    keyEventHandler: KeyEventHandler,
    window: WindowDescriptor,
    partialInternalSettings: PartialInternalSettings
) {
    keyEventHandler.addShortcut(
        NavigateBack,
    ) {
        // Going back from the first screen hides the window, except in wide mode
        val lastScreen = navigator.previousScreen == null
        // True only when no previous screen exists and wide mode is off; with wideMode true it
        // stays false even on the first screen.
        val showHide = lastScreen && !wideMode

        if (showHide) {
            // The toggle is launched in the UI scope, so the handler returns before the window
            // changes.
            ui.coroutineScope.launch { showHideWindow(ui) }
        }

        showHide
    }

    keyEventHandler.addShortcut(NavigateToSettings) {
        // The open is logged as a hotkey-generated settings action before the screen changes.
        ui.statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.HOTKEY
        }
        navigator.navigate(Screen.Settings())
        true
    }
    keyEventHandler.addShortcut(CheckForUpdates) {
        ui.coroutineScope.launch { runCheckForUpdates(ui) }
        true
    }
    keyEventHandler.addShortcut(QuitApp) {
        // The window is hidden first, then exit is triggered with a reason string.
        window.isVisible = false
        ui.exitTrigger.triggerExit("Quit App shortcut invoked")
        true
    }
    keyEventHandler.addShortcut(NavigateToKitchenSink) {
        // Returns false without navigating when internal settings are disabled.
        if (!partialInternalSettings.enabled) return@addShortcut false

        navigator.navigate(Screen.KitchenSink)
        true
    }
    keyEventHandler.addShortcut(NavigateToGateway) {
        // Gated separately by the gateway flag, independent of enabled.
        if (!partialInternalSettings.gateway) return@addShortcut false

        navigator.navigate(Screen.GatewayPlugins)
        true
    }
}

/** Hides the shown window, or shows the hidden one. */
private fun showHideWindow(ui: ToolboxUi) {
    // Any state other than Shown, not only a hidden one, leads to showWindow.
    if (ui.windowManager.windowState.value == WindowState.Shown) ui.windowManager.hideWindow() else ui.windowManager.showWindow()
}

/** Refreshes the tools list from the feed at the user's request. */
private suspend fun runCheckForUpdates(ui: ToolboxUi) {
    // Only schedules the refresh tagged as a user request; nothing here waits for it to finish.
    ui.applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}
