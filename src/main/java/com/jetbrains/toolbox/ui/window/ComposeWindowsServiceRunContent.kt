/*
 * Renders the content of one window. invoke keeps a key handler and a modal dialog manager across
 * recompositions, logs the showing, notes a creation time and passes everything to the service's
 * Container. In the Container's content lambda it derives a scale state from the settings,
 * provides the descriptor, header info, key handler, dialog manager and the service's extra
 * locals, then builds and calls WindowContent.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.ui.LocalCustomHeaderInfo
import java.awt.Window
import kotlin.jvm.internal.Ref
import org.jetbrains.crystal.KeyEventHandlerImpl
import org.jetbrains.crystal.LocalKeyEventHandler
import org.jetbrains.crystal.LocalWindowDescriptor
import org.tinylog.kotlin.Logger

/**
 * Holds the inputs for one window; awtWindow is handed through to WindowContent unchanged.
 */
internal class ComposeWindowsServiceRunContent(
    private val win: WindowInfo,
    private val windowsService: ComposeWindowsService,
    private val visibleState: MutableState<Boolean>,
    private val closeCallback: () -> Unit,
    private val awtWindow: Ref.ObjectRef<Window?>
) {
    @Composable
    operator fun invoke() {
        // remember has no key here, so the same handler survives every recomposition.
        val keyEventHandler = remember { KeyEventHandlerImpl() }
        // a new dialog manager for every shown window
        val modalDialogManager = remember(win) { ComposeModalDialogManager() }
        // Not remembered, so the log line and createdAt are produced again on each composition of
        // invoke.
        Logger.debug("Window ${win.title} is showing")
        val createdAt = System.currentTimeMillis()

        windowsService.Container(
            win,
            visibleState,
            closeCallback,
            keyEventHandler,
            { descriptor ->
                // the state itself is handed on, so the scale is read where it is used
                val settingsScale = windowsService.settingsManager.settings
                    .mapState { it.ui.scale }
                    .collectAsState()

                // header info is null when win has no custom title bar; the service's extra locals
                // are spread after the fixed providers.
                windowsService.composeSetup.WithCommonLocalsAndTheme(
                    LocalWindowDescriptor provides descriptor,
                    LocalCustomHeaderInfo provides win.customTitleBar?.toHeaderInfo(),
                    LocalKeyEventHandler provides keyEventHandler,
                    LocalModalDialogManager provides modalDialogManager,
                    *(windowsService.extraCompositionLocals).toTypedArray()
                ) {
                    // The trailing call invokes the WindowContent instance just built.
                    WindowContent(
                        win,
                        descriptor,
                        modalDialogManager,
                        settingsScale,
                        createdAt,
                        windowsService,
                        awtWindow
                    )()
                }
            }
        )
    }
}
