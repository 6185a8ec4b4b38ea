/*
 * Owns the main window's lifetime. showMainWindow either reuses the open window, navigating and
 * raising it, or creates a new navigator and opens a Compose window whose content uses that
 * navigator. While the window is composed, its descriptor is published in descriptorState. When it
 * is disposed, the descriptor, the navigator and the opened flag are all reset, and the window
 * manager is told about the close. The next call then opens a new window. Focus changes and the
 * window-shown usage event are reported along the way.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.ui.SubscribeToSnackbarEvents
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.DpSize
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.ToolboxUi
import com.jetbrains.toolbox.ui.calculateWindowWidthFraction
import com.jetbrains.toolbox.ui.fractionOfScreen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigatorFactory
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.window.WindowState
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * The wide (full) main window: opened on request, at most one at a time, with its own navigator
 * whose stack is kept under [MainWindowID].
 */
class MainWindowManagerImpl(
    private val composeWindowManager: ComposeWindowManager,
    private val toolboxUi: ToolboxUi,
    private val navigatorFactory: NavigatorFactory,
    private val screenManager: ScreenManager,
    private val windowManager: WindowManager,
    private val statisticsManager: StatisticsManager,
) : MainWindowManager {
    /**
     * Holds the descriptor only while the window content is in composition and is null otherwise.
     * Callers read it through getWindowDescriptorState.
     */
    private val descriptorState: MutableState<WindowDescriptor?> = mutableStateOf(null)
    /**
     * Set to true as soon as a window is requested, and back to false only when that window is
     * disposed.
     */
    private var opened = false

    override var navigator: Navigator? = null
        private set

    override fun getWindowDescriptorState(): State<WindowDescriptor?> = descriptorState

    override fun showMainWindow(screen: Screen?) {
        val shown = navigator
        // Both fields are set together before the window opens and cleared together on dispose.
        if (opened && shown != null) {
            // Already open: go to the asked screen and bring the window up.
            screen?.let { shown.navigate(it) }
            // A second call made before the window has composed finds no descriptor yet, so it
            // only navigates and does not raise anything.
            descriptorState.value?.toFront()
            return
        }
        opened = true
        // The navigator is created under MainWindowID with the requested screen, which may be
        // null.
        val nav = navigatorFactory.createNavigator(MainWindowID, screen) {}
        navigator = nav
        // The screen manager picks the screen to start on from the requested one.
        val initialScreen = screenManager.initialScreen(screen)
        Logger.info("Showing the main window on $initialScreen")
        // Width comes from calculateWindowWidthFraction(.65f), and height is 80% of the screen.
        composeWindowManager.showWindow(
            size = DpSize(calculateWindowWidthFraction(.65f), .8f.fractionOfScreen()),
            title = "Toolbox",
        ) { descriptor ->
            DisposableEffect(descriptor) {
                // This effect is keyed on the descriptor, so a new descriptor disposes the old
                // effect before publishing itself.
                descriptorState.value = descriptor
                windowManager.onWindowStateChanged(WindowState.Shown)
                // Resetting all three fields here is what lets the next showMainWindow create a
                // fresh window.
                onDispose {
                    descriptorState.value = null
                    navigator = null
                    opened = false
                    windowManager.onWindowStateChanged(WindowState.Closed)
                }
            }
            // Relaunched on each focus change to report the new value.
            LaunchedEffect(descriptor.isFocused) { windowManager.onWindowFocusChanged(descriptor.isFocused) }
            // The focused window shows the snackbars that the snackbar manager is asked to show.
            SubscribeToSnackbarEvents(descriptor, toolboxUi.snackbarManager)
            // Providing nav means navigation inside the window content goes through this window's
            // own navigator.
            CompositionLocalProvider(LocalNavigator provides nav) {
                toolboxUi.FullWindowContent(initialScreen)
            }
        }
        // Logged only when a new window is opened; the reuse path returns before reaching this
        // line.
        statisticsManager.logger.log(Fus.Counters.WindowManagement.windowShownEvent, FusEnums.ReportedWindow.MAIN_WINDOW)
    }
}
