/*
 * Runs a Compose desktop application on the given coroutine scope and composes one native window
 * per entry in the window manager's list. Each entry is keyed by its own object and gets a close
 * callback that applies a background workaround to its AWT window (once known) and then removes
 * the entry from the manager. It also gets an exception handler that either delegates to its
 * custom handler or logs, reports and closes it through that same callback. Container and Popup
 * are the internal composables that create the actual window, dialog or popup, and the application
 * waits on the exit trigger's before-exit hook.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.launchApplication
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.Resources

import java.awt.Window as AwtWindow
import kotlin.jvm.internal.Ref

import kotlin.coroutines.suspendCoroutine
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.KeyEventHandler
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.WindowDescriptor
import org.jetbrains.crystal.theme.CrystalPalette
import org.tinylog.kotlin.Logger

/**
 * Launches the Compose application and shows every window registered in [ComposeWindowManager].
 */
@OptIn(ExperimentalComposeUiApi::class)
class ComposeWindowsService(
    private val composeWindowManager: ComposeWindowManager,
    internal val composeSetup: CommonComposeSetupBase,
    private val exitTrigger: ExitTrigger,
    private val exceptionCollector: ExceptionCollector,
    internal val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope,
    internal val extraCompositionLocals: List<ProvidedValue<*>>
) {

    /**
     * launchApplication starts the application coroutine and returns, so the log line below runs
     * right after launch, before any window has appeared.
     */
    fun run() {
        coroutineScope.launchApplication {
            for (win in composeWindowManager.windows) {
                // Keying by the window object ties remembered state to that entry, so removing one
                // window from the list does not hand its state to a neighbour.
                key(win) {

                    // Seeded from win.visible only on first composition; afterwards the state, not
                    // the field, decides visibility, and it is passed down so the content can
                    // toggle it.
                    val visibleState = remember(win) { mutableStateOf(win.visible) }

                    // Set from the descriptor when the window content composes. It is null until
                    // then, and in that case the close callback skips the background fix.
                    val awtWindow = remember(win) { Ref.ObjectRef<AwtWindow?>() }

                    // Read here because a composition local's current value is only available
                    // during composition; the closure below captures the resolved colour.
                    val backgroundColor = CrystalPalette.General.windowBackground.current
                    // The workaround runs first, while the AWT window still exists, and the entry
                    // is removed afterwards; the exception handler reuses this callback.
                    val closeCallback = {
                        awtWindow.element?.windowBackgroundFlashingOnCloseFixHack(win.undecorated, backgroundColor)
                        composeWindowManager.removeWindow(win)
                    }

                    // Each window gets its own factory, so an error is logged under that window's
                    // title and closes only that window.
                    CompositionLocalProvider(
                        LocalWindowExceptionHandlerFactory provides
                            createExceptionHandlerFactory(win.title, win.exceptionHandler, closeCallback),
                    ) {
                        // ComposeWindowsServiceRunContent returns a composable that is invoked at
                        // once; the awtWindow reference is handed over so it can be filled in.
                        ComposeWindowsServiceRunContent(win, this@ComposeWindowsService, visibleState, closeCallback, awtWindow)()
                    }
                }
            }

            // Started once for the whole application; it only suspends until the exit hook fires
            // and does nothing after resuming.
            LaunchedEffect(Unit) {
                awaitAppExit()
            }
        }
        Logger.info("Windows service has launched")
    }

    /**
     * Shows [info] as an undecorated dialog, positioned relative to the current window's bounds.
     */
    @Composable
    internal fun Popup(info: ModalDialogInfo, closeCallback: () -> Unit) {
        val windowBounds = LocalWindowDescriptor.current.bounds
        // Unspecified window coordinates fall back to 0dp, so the popup position is then used
        // as-is.
        val dialogLeft = windowBounds.left.takeIf { it.isSpecified } ?: 0.dp
        val dialogTop = windowBounds.top.takeIf { it.isSpecified } ?: 0.dp

        val dialogOffset = DpOffset(dialogLeft, dialogTop)
        val innerPosition = info.position.takeIf { it.isSpecified } ?: DpOffset.Zero
        // The popup position is relative to the window, e.g. window at (100dp, 50dp) plus popup at
        // (20dp, 30dp) places the dialog at (120dp, 80dp).
        val left = innerPosition.x + dialogOffset.x
        val top = innerPosition.y + dialogOffset.y
        val newOffset = DpOffset(left, top)

        // The dialog state keeps these initial values; later changes to the window bounds or info
        // do not move an open popup.
        val dialogState = rememberDialogState(WindowPosition(newOffset.x, newOffset.y), size = info.size)
        DialogWindow(
            onCloseRequest = closeCallback,
            state = dialogState,
            undecorated = true,
            resizable = false,
            alwaysOnTop = true,
        ) {
            // Logs once per distinct info, not on every recomposition.
            LaunchedEffect(info) {
                Logger.info { "Opening popup with size: ${dialogState.size}, position: ${dialogState.position}" }
            }

            // A full-size clickable with no indication closes the popup on any click the content
            // does not consume, with no ripple.
            Box(
                modifier = Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    closeCallback.invoke()
                },
                contentAlignment = Alignment.Center,
            ) {
                // The content receives the requested size, not the dialog state's current size.
                info.content(info.size)
            }
        }
    }

    /**
     * Displays a window with composable content.
     *
     * @param content Composable content to be displayed inside the window. It should accept a [WindowDescriptor] as a parameter.
     */
    @Composable
    internal fun Container(
        winInfo: WindowInfo,
        visibilityState: MutableState<Boolean>,
        closeCallback: () -> Unit,
        keyEventHandler: KeyEventHandler,
        content: @Composable (WindowDescriptor) -> Unit
    ) {
        when (winInfo.type) {
            WindowType.WINDOW -> {
                // Position and size are taken only on first composition; after that the user or
                // the descriptor drives them.
                val windowState = rememberWindowState(position = winInfo.position, size = winInfo.size)
                Window(
                    onCloseRequest = closeCallback,
                    state = windowState,
                    visible = visibilityState.value,
                    title = winInfo.title,
                    icon = Resources.appLogo(),
                    undecorated = winInfo.undecorated,
                    resizable = winInfo.resizable,
                    alwaysOnTop = winInfo.alwaysOnTop,
                    onPreviewKeyEvent = { keyEventHandler.handlePreviewKeyEvent(it) },
                    onKeyEvent = { keyEventHandler.handleKeyEvent(it) },
                ) {
                    // Frame windows get WindowDescriptorImpl while dialogs use
                    // createDialogDescriptor; both get the shared visibility state, scope and
                    // close callback.
                    content(WindowDescriptorImpl(windowState, this, visibilityState, coroutineScope, closeCallback))
                }
            }

            WindowType.DIALOG -> {
                val dialogState = rememberDialogState(position = winInfo.position, size = winInfo.size)
                DialogWindow(
                    onCloseRequest = closeCallback,
                    state = dialogState,
                    visible = visibilityState.value,
                    title = winInfo.title,
                    icon = Resources.appLogo(),
                    undecorated = winInfo.undecorated,
                    resizable = winInfo.resizable,
                    alwaysOnTop = winInfo.alwaysOnTop,
                    onPreviewKeyEvent = { keyEventHandler.handlePreviewKeyEvent(it) },
                    onKeyEvent = { keyEventHandler.handleKeyEvent(it) },
                ) {
                    content(createDialogDescriptor(dialogState, this, visibilityState, coroutineScope, closeCallback))
                }
            }
        }
    }

    /**
     * Suspends until the application is about to exit.
     */
    private suspend fun awaitAppExit() {
        // Resumes when the before-exit callback runs; that callback must fire at most once, since
        // a second resume of the continuation throws.
        suspendCoroutine<Unit> { continuation ->
            exitTrigger.beforeExit {
                continuation.resume(Unit)
            }
        }
    }

    /**
     * The window argument is ignored; the handler closes over the title, custom handler and close
     * callback instead.
     */
    private fun createExceptionHandlerFactory(
        title: String,
        customHandler: WindowExceptionHandler?,
        closeCallback: () -> Unit
    ): WindowExceptionHandlerFactory = WindowExceptionHandlerFactory { _ ->
        WindowExceptionHandler { error ->
            try {
                if (customHandler == null) {
                    // Rethrowing sends a window without a custom handler down the catch path,
                    // which is also taken when the custom handler itself throws.
                    throw error
                }
                customHandler.onException(error)
            } catch (e: Throwable) {
                Logger.error(e, "Unhandled exception in a window '$title'")
                exceptionCollector.log(e)
                // A handled error keeps the window open; only this fallback path closes it.
                closeCallback()
            }
        }
    }
}
