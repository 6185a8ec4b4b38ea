/*
 * Builds the Compose content of the Toolbox windows, both the narrow tray widget and the wide full
 * window, from a set of injected managers. Both entry points set LocalIsWideMode and hand off to
 * MainContent. MainContent hosts dialogs, places a sidebar in wide mode beside MainScreenBody,
 * navigates to a requested screen and registers keyboard shortcuts. MainScreenBody reads the
 * navigator's current screen, keeps saveable state per screen id and lets the screen draw itself
 * with this ToolboxUi. Remote-environment screens resolve their view manager through
 * withEnvironmentManagerOrElse, and WithLoadingScreen shows a placeholder until a suspend
 * initializer yields the real content.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.components.gateway.DialogHost
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.ui.views.WideModeSidebar
import com.jetbrains.toolbox.viewmodel.gateway.BaseAppData
import com.jetbrains.toolbox.viewmodel.gateway.QuotaViewBinder
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.jetbrains.crystal.KeyEventHandler
import org.jetbrains.crystal.LocalKeyEventHandler
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.WindowDescriptor
import org.jetbrains.crystal.input.Hotkey
import com.jetbrains.toolbox.common.platform.OS
import java.awt.event.KeyEvent

/**
 * Shows loadingScreen until realViewInitializer returns a composable. The result is stored in
 * remembered state, and the resulting recomposition swaps it in. The effect is keyed on Unit, so
 * the initializer runs once for the lifetime of this call site and is not rerun when a different
 * lambda is passed.
 */
@Composable
internal fun WithLoadingScreen(loadingScreen: @Composable () -> Unit, realViewInitializer: suspend () -> @Composable () -> Unit) {
    val resultState = remember { mutableStateOf<(@Composable () -> Unit)?>(null) }

    LaunchedEffect(Unit) {
        val result = realViewInitializer()
        resultState.value = result
    }

    val result = resultState.value
    if (result == null) {
        loadingScreen()
    } else {
        result()
    }
}


/**
 * Holds the managers that the composables below and each screen's Content read. Screens reach them
 * through the instance passed to Content.
 */
class ToolboxUi(
    internal val applicationsRefresher: ApplicationsRefresher,
    internal val osIntegrationManager: OSIntegrationManager,
    internal val urlHandler: UrlHandler,
    internal val snackbarManager: SnackbarManagerImpl,
    internal val settingsManager: SettingsManager,
    internal val storageManager: StorageManager,
    internal val statisticsManager: StatisticsManager,
    internal val uiGlobalStateManager: UIGlobalState,
    internal val environmentManager: DevEnvironmentManager,
    internal val windowManager: WindowManager,
    internal val pluginViewManager: PluginViewManager,
    internal val providerViewManager: ProviderViewManager,
    internal val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    internal val toolViewManager: ToolViewManager,
    internal val toolboxAppViewManager: ToolboxAppViewManager,
    internal val projectViewManager: ProjectViewManager,
    internal val screenManager: ScreenManager,
    internal val exitTrigger: ExitTrigger,
    internal val welcomeScreenManager: WelcomeScreenManager,
    internal val visibilityManager: EnvironmentVisibilityManager,
    coroutineScope: CoroutineScope,
    internal val appRestartInhibitor: AppRestartInhibitor,
    internal val trayIconManager: TrayIconManager,
) {

    /**
     * The given scope with a coroutine name added. Snackbar launches and the settings view model
     * run in it.
     */
    internal val coroutineScope = coroutineScope + CoroutineName("Toolbox UI")

    /** What the page of one remote environment uses: its managers, and its connection usage. */
    internal val baseAppData = BaseAppData(providerViewManager, projectViewManager)
    /**
     * A reference to providerViewManager's settingsGatedBandwidthModel, so each invocation reads
     * it from providerViewManager instead of keeping a copy.
     */
    internal val quotaViewBinder: QuotaViewBinder = providerViewManager::settingsGatedBandwidthModel

    /**
     * Composes block with the screen's environment id and a view manager built for it, and returns
     * block's result. With no id it returns orElse's result, or null when orElse is absent. The
     * factory's create runs on every recomposition of the caller.
     */
    @Composable
    fun <T> withEnvironmentManagerOrElse(
        screen: Screen.RemoteEnvironmentScreen,
        block: @Composable (DevEnvironmentId, EnvironmentViewManager) -> T,
        orElse: (@Composable () -> T)? = null,
    ): T? {
        // Case trace: if the id is set but create returns null, the let yields null, so the elvis
        // below also runs orElse after the snackbar and back step. The same happens when block
        // itself returns null.
        return screen.devEnvironmentId
            ?.let { environmentId ->
                val manager = environmentViewManagerFactory.create(environmentId)
                if (manager == null) {
                    // No view manager for this environment: report it and leave the screen
                    coroutineScope.launch {
                        snackbarManager.showSnackbar(snackbarManager.environmentNotAvailable(environmentId.toString()))
                    }
                    // Runs during composition rather than in an effect, so every recomposition
                    // that reaches this branch repeats the snackbar launch and the back step.
                    LocalNavigator.current.back()
                    null
                } else {
                    block(environmentId, manager)
                }
            }
            ?: orElse?.invoke()
    }


    //
    // Tray widget
    //

    @Composable
    fun TrayWidgetContent(
        initScreen: Screen?,
    ) {
        // LocalIsWideMode set to false makes MainScreenBody use the predefined tray widget size.
        CompositionLocalProvider(
            LocalIsWideMode provides false,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Read as state, so a modal state set while the widget is open (a browser's install
                // request, a join link) recomposes it and MainContent navigates to its screen; once the
                // state is Normal again, the blocking screen is left.
                val modalState by uiGlobalStateManager.state.collectAsState()
                val navigator = LocalNavigator.current
                // Keyed on modalState, so it reruns on each state change and lets screenManager
                // enter or leave the blocking screen through this window's navigator.
                LaunchedEffect(modalState) { screenManager.resetBlockingScreen(navigator) }
                // initialScreenOrNull may give null. MainContent then leaves the navigator on
                // whatever screen it already holds.
                MainContent(
                    screen = screenManager.initialScreenOrNull(initScreen),
                    wideMode = false
                )
            }
        }
    }

    //
    // Wide mode
    //

    @Composable
    fun FullWindowContent(
        initScreen: Screen,
    ) {
        // Wide mode always passes a concrete screen, so MainContent navigates to it on first
        // composition and whenever initScreen changes.
        CompositionLocalProvider(
            LocalIsWideMode provides true,
        ) {
            MainContent(
                screen = initScreen,
                wideMode = true
            )
        }
    }

    //
    // Main content
    //

    @Composable
    private fun MainContent(
        screen: Screen?,
        wideMode: Boolean,
    ) {
        // Without keys, remember maps the settings flow once for the lifetime of MainContent. Only
        // the two internal flags that RegisterActions reads are kept.
        val partialInternalSettings by remember {
            settingsManager.settings.mapState { settings ->
                PartialInternalSettings(settings.internal.enabled, settings.internal.gateway)
            }
        }.collectAsState()

        // Composed in both modes, ahead of the layout. Its settings view model is built on the
        // named UI scope.
        DialogHost(toolboxAppViewManager.settingsViewModel(coroutineScope))
        if (wideMode) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                WideModeSidebar(
                    listViewModel = providerViewManager.providersListView(),
                    selfUpdateViewModel = toolboxAppViewManager.selfUpdateViewModel(),
                )
                // The body also reads LocalIsWideMode, which both callers set to the same value as
                // wideMode.
                MainScreenBody(isWide = true)
            }
        } else {
            MainScreenBody(isWide = false)
        }
        val navigator = LocalNavigator.current
        // Keyed on screen, so it navigates again only when a different screen is passed in, not on
        // every recomposition; with none asked for, the navigator keeps its (restored) screen.
        LaunchedEffect(screen) {
            screen?.let { navigator.navigate(it) }
        }
        val window = LocalWindowDescriptor.current
        // The flags are passed as their value at this composition. RegisterActions uses them
        // inside a Unit-keyed effect, so later changes to the internal settings neither add nor
        // remove the F2 and gateway Ctrl+W shortcuts.
        RegisterActions(window = window, navigator = navigator, partialInternalSettings, wideMode = wideMode)
    }

    /**
     * Adds every keyboard shortcut for this window to the window's key event handler in one
     * effect, which then suspends until RegisterActions leaves composition. Every action returns
     * true.
     */
    @Composable
    private fun RegisterActions(
        window: WindowDescriptor,
        navigator: Navigator,
        partialInternalSettings: PartialInternalSettings,
        wideMode: Boolean
    ) {
        val keyEventHandler = LocalKeyEventHandler.current

        // Local helper that wraps a hotkey, the preview flag and the action into a Shortcut. The
        // preview flag defaults to false.
        fun addShortcut(
            keyEventHandler: KeyEventHandler,
            hotkey: Hotkey,
            onPreviewEvent: Boolean = false,
            action: () -> Boolean,
        ) {
            keyEventHandler.addShortcut(Shortcut(hotkey, onPreviewEvent, action))
        }

        LaunchedEffect(Unit) {
            // The shortcuts shared by both modes: back, settings, check for updates, quit, kitchen sink, gateway.
            registerActions(navigator, wideMode, this@ToolboxUi, keyEventHandler, window, partialInternalSettings)
            // In the full window, Ctrl+W triggers an application exit instead of hiding the
            // window.
            if (wideMode) {
                addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_W)) {
                    exitTrigger.triggerExit("Ctrl+W in the main window")
                    true
                }
            } else {
                // In the tray widget, close-style keys minimize the window instead. Windows gets
                // Ctrl+W and Alt+F4, Linux gets Ctrl+W and Ctrl+Q, and macOS gets neither. Alt+F4
                // and Ctrl+Q are registered with onPreviewEvent set.
                if (!OS.isMac()) {
                    addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_W)) {
                        window.isMinimized = true
                        true
                    }
                }

                if (OS.isWindows()) {
                    addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_ALT, KeyEvent.VK_F4), onPreviewEvent = true) {
                        window.isMinimized = true
                        true
                    }
                }

                if (OS.isLinux()) {
                    addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_Q), onPreviewEvent = true) {
                        window.isMinimized = true
                        true
                    }
                }
            }

            // Registered in both modes. F4 toggles Settings: from a Settings screen it goes back,
            // and from any other screen it navigates to a new Settings screen.
            if (OS.isLinux() || OS.isWindows()) {
                addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_F4)) {
                    if (navigator.current.value is Screen.Settings) navigator.back() else navigator.navigate(Screen.Settings())
                    true
                }
            }

            if (OS.isMac()) {
                // Unlike F4, Cmd+comma has no toggle: it navigates to Settings even when Settings
                // is already current.
                addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_META, KeyEvent.VK_COMMA), onPreviewEvent = true) {
                    navigator.navigate(Screen.Settings())
                    true
                }
            }

            // Added only when both internal.enabled and internal.gateway were true when the effect
            // started.
            if (partialInternalSettings.enabled && partialInternalSettings.gateway) {
                addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_F2)) {
                    // launch here runs in the LaunchedEffect's scope, so the sequence is cancelled
                    // if RegisterActions leaves composition. demoteGateway completes before the
                    // window is minimized and the exit is triggered.
                    launch {
                        environmentManager.demoteGateway()
                        window.isMinimized = true
                        exitTrigger.triggerExit("F2 in internal gateway mode")
                    }
                    true
                }
                // Adds a second Ctrl+W, flagged onPreviewEvent, on top of any mode-specific Ctrl+W
                // registered above. It minimizes the window before triggering the exit.
                addShortcut(keyEventHandler, Hotkey(KeyEvent.VK_CONTROL, KeyEvent.VK_W), onPreviewEvent = true) {
                    window.isMinimized = true
                    exitTrigger.triggerExit("Ctrl+W in internal gateway mode")
                    true
                }
            }
            // Keeps the effect, and with it the scope used by the F2 action, alive for as long as
            // the composable stays in composition.
            awaitCancellation()
        }
    }

    @Composable
    private fun MainScreenBody(isWide: Boolean) {
        // One holder for the whole body. SaveableStateProvider keyed on the screen id keeps each
        // screen's rememberSaveable values apart and restores them when a screen with the same id
        // is shown again.
        val stateHolder = rememberSaveableStateHolder()
        val navigator = LocalNavigator.current
        val currentScreen = navigator.current.collectAsState().value
        // The remote environment id of the current screen, or null for any other screen type.
        val currentDevEnvironmentId = navigator.current
            .mapState { (it as? Screen.RemoteEnvironmentScreen)?.devEnvironmentId }
            .collectAsState().value
        // Called on every recomposition of MainScreenBody, with null whenever the current screen
        // is not a remote environment.
        visibilityManager.notifyEnvironmentOpened(currentDevEnvironmentId)

        stateHolder.SaveableStateProvider(currentScreen.id) {
            // Keyed on the wide-mode flag, so a change of that flag discards the remembered state
            // of this subtree and composes it afresh.
            key(LocalIsWideMode.current) {
                // Tray: fillMaxWidth, then the fixed tray widget width and height. Wide:
                // fillMaxSize, then a width from calculateWindowWidthFraction(.65f) and a height
                // of 0.8 of the screen.
                Column(
                    modifier = Modifier
                        .run {
                            if (isWide) {
                                fillMaxSize()
                            } else {
                                fillMaxWidth()
                            }
                        }
                        .width(if (!LocalIsWideMode.current) WindowStateStorage.PredefinedTrayWidget.width else calculateWindowWidthFraction(.65f))
                        .height(if (!LocalIsWideMode.current) WindowStateStorage.PredefinedTrayWidget.height else .8f.fractionOfScreen())
                ) {
                    // In wide mode the Box also takes weight 1 inside the Column; in the tray
                    // widget it only fills the Column.
                    Box(modifier = Modifier.fillMaxSize().then(if (isWide) Modifier.weight(1f) else Modifier)) {
                        // Each screen draws its own content and gets this ToolboxUi for the
                        // managers and helpers such as withEnvironmentManagerOrElse.
                        currentScreen.Content(this@ToolboxUi)
                    }
                }
            }
        }
    }
}
