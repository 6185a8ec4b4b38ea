/*
 * Builds the tray icon once at construction and creates one undecorated, fixed-size window the
 * first time it is shown. Tray clicks and `UIGlobalState` events are both handled on the Swing
 * dispatcher, so `toggle`, `show` and `hide` run on the UI thread. Three fields are shared state:
 * `descriptor` is set while the window is composed, `navigator` follows it, and `opened` covers
 * the gap between asking for a window and its composition. Every visibility change is reported to
 * `windowManager` as Shown, Hidden or Closed. Disposal clears all three fields, so the next show
 * builds a fresh window and navigator.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.desktop.ContextMenuItem
import com.jetbrains.toolbox.desktop.TrayIcon
import com.jetbrains.toolbox.desktop.TrayMenuExtraItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.utils.toDevEnvironmentId
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.WindowStateStorage
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.Dispatchers
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * The tray icon and the small undecorated window it opens. The window follows the show, hide and
 * close requests and the screen-opening events sent through [UIGlobalState] and reports its state to [WindowManager].
 */
class TrayWidget(
    private val composeWindowManager: ComposeWindowManager,
    private val toolboxUi: ToolboxUi,
    private val navigatorFactory: NavigatorFactory,
    private val windowManager: WindowManager,
    private val uiGlobalState: UIGlobalState,
    private val trayIconManager: TrayIconManager,
    private val themeManager: ThemeManager,
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val i18nManager: I18nManager,
    private val exitTrigger: ExitTrigger,
    private val extraMenuItems: List<TrayMenuExtraItem>,
    private val coroutineScope: CoroutineScope,
) : NavigatorHolder {
    /**
     * Null while no window is open, so screen-opening events that arrive before the first show are
     * dropped by the `navigator?.` calls.
     */
    override var navigator: Navigator? = null
        private set

    /**
     * Set only inside the window's `DisposableEffect` and cleared in its `onDispose`, so a
     * non-null value means the window is composed.
     */
    private var descriptor: WindowDescriptor? = null
    /**
     * Set as soon as `showWindow` is requested, before the composition fills `descriptor`; it
     * blocks a second window during that gap and is reset on dispose.
     */
    private var opened = false

    init {
        // Menu actions are filtered by `available` and localized with the language value read when
        // this lambda runs, so later language changes do not relabel them.
        trayIconManager.init {
            TrayIcon(
                themeManager,
                statisticsManager,
                osIntegrationManager,
                toggle = { point: Point -> coroutineScope.launch(Dispatchers.Swing) { toggle(point) } },
                show = { point: Point -> coroutineScope.launch(Dispatchers.Swing) { show(point) } },
                quit = { exitTrigger.triggerExit("Quit in tray menu clicked") },
                menuActions = extraMenuItems.filter { it.available }
                    .map { item -> ContextMenuItem(item.name.localize(i18nManager.state.value)) { item.run() } },
                coroutineScope = coroutineScope,
            )
        }
        // Collects for as long as `coroutineScope` lives.
        coroutineScope.launch(Dispatchers.Swing) {
            uiGlobalState.events.collect { event ->
                when (event) {
                    // A null point means that, if a window must be created, it opens at the
                    // platform default position.
                    UIEvent.ShowWindow -> show(null)
                    UIEvent.HideWindow -> hide()
                    // Does nothing when no window is open.
                    UIEvent.CloseWindow -> descriptor?.close()
                    // The settings' disk-usage links ("Review…") open their screens in this window.
                    is UIEvent.OpenLeftoversIDEDirectories -> navigator?.navigate(Screen.LeftoverIDEDirectories(event.devEnvironmentId?.toDevEnvironmentId()))
                    UIEvent.OpenFrontendToolsCleanup -> navigator?.navigate(Screen.FrontendToolsCleanup)
                    // A plugin asks for its provider's page: another screen goes there; the provider's open screen re-reads it (loadProvider).
                    is UIEvent.GatewayShowProvider -> if ((navigator?.current?.value as? Screen.GatewayProvider)?.providerId?.id != event.providerId)
                        // Example: with `GatewayProvider("x")` on screen and an event for "x", no
                        // navigation happens; any other current screen, or another id, navigates.
                        navigator?.navigate(Screen.GatewayProvider(DevEnvironmentProviderId(event.providerId), event.expandNewEnvForm))
                    // A notification while the window has focus shows in it (its own coroutine: it waits until the snackbar closes).
                    is UIEvent.InAppNotification -> launch { toolboxUi.snackbarManager.run { showSnackbar(inAppNotification(event.message)) } }
                    else -> {}
                }
            }
        }
    }

    private fun toggle(point: Point) {
        // A hidden window or one not yet created is shown near the icon; a visible one is hidden.
        if (descriptor?.isVisible == true) hide() else show(point)
    }

    private fun hide() {
        // The window and its navigator are kept; only visibility changes. Hidden is reported even
        // when no window exists.
        descriptor?.isVisible = false
        windowManager.onWindowStateChanged(WindowState.Hidden)
    }

    /**
     * Shows the widget, opening it near [point] (the tray icon) when it is not open yet.
     */
    private fun show(point: Point?) {
        // Re-showing an existing window reports Shown but returns before the statistics event,
        // which is logged only when a window is created.
        descriptor?.let {
            it.isVisible = true
            it.toFront()
            windowManager.onWindowStateChanged(WindowState.Shown)
            return
        }
        // A window was requested but its effect has not run yet, so a repeated click is ignored.
        if (opened) return
        opened = true
        val nav = navigatorFactory.createNavigator(TrayWidgetID, null) {}
        navigator = nav
        val size = DpSize(WindowStateStorage.PredefinedTrayWidget.width, WindowStateStorage.PredefinedTrayWidget.height)
        // The window's bottom-right corner is placed at the point, clamped to 0. For example,
        // point (1900, 40) with a 400×600 dp size gives x 1500, y 0. `Point.zero` is treated as
        // unknown.
        val position = if (point == null || point == Point.zero) WindowPosition.PlatformDefault
        else WindowPosition((point.x.dp - size.width).coerceAtLeast(0.dp), (point.y.dp - size.height).coerceAtLeast(0.dp))
        Logger.info("Showing the tray widget")
        composeWindowManager.showWindow(size = size, position = position, title = "Toolbox", undecorated = true, resizable = false) { window ->
            DisposableEffect(window) {
                descriptor = window
                // Set again here: a re-run of this effect follows its onDispose, which cleared it.
                navigator = nav
                windowManager.onWindowStateChanged(WindowState.Shown)
                // Resetting `opened` lets the next `show` create a new window.
                onDispose {
                    descriptor = null
                    navigator = null
                    opened = false
                    windowManager.onWindowStateChanged(WindowState.Closed)
                }
            }
            // Re-runs each time focus changes, so `windowManager` sees every gain and loss.
            LaunchedEffect(window.isFocused) { windowManager.onWindowFocusChanged(window.isFocused) }
            // The focused window shows the snackbars (exception reports, in-app notifications…).
            SubscribeToSnackbarEvents(window, toolboxUi.snackbarManager)
            // The content reads this window's own navigator through `LocalNavigator`.
            CompositionLocalProvider(LocalNavigator provides nav) {
                toolboxUi.TrayWidgetContent(null)
            }
        }
        statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.WIDGET)
    }
}
