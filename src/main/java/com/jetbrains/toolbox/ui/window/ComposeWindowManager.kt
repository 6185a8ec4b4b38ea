/*
 * Tracks the app's windows in an observable list and publishes whether any of them is visible.
 * Callers use showWindow or showDialog, which build a WindowInfo with an optional custom title bar
 * and pass it to addWindow. removeWindow drops the entry again. Both addWindow and removeWindow
 * recompute the visibility flow, and on macOS they toggle the dock icon when the first window
 * needing it arrives or the last one leaves.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.JBR
import com.jetbrains.WindowDecorations
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.desktop.os.MacUtil
import com.jetbrains.toolbox.desktop.os.isCustomDecorationsSupported
import com.jetbrains.toolbox.ui.APP_FULL_WIDE_WINDOW_HEADER_HEIGHT
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

class ComposeWindowManager {

    private val _windows: SnapshotStateList<WindowInfo> = mutableStateListOf()

    /**
     * Read-only view of the same snapshot list, so composables reading it recompose on each add
     * and remove while only this class changes it.
     */
    internal val windows: List<WindowInfo> = this._windows

    fun showWindow(
        size: DpSize,
        growPolicy: WindowGrowPolicy? = null,
        minSize: DpSize = DpSize.Unspecified,
        position: WindowPosition = WindowPosition.PlatformDefault,
        type : WindowType = WindowType.WINDOW,
        visible: Boolean = true,
        title: String = "",
        undecorated: Boolean = false,
        resizable: Boolean = true,
        alwaysOnTop: Boolean = false,
        closeOnFocusLost: Boolean = false,
        exceptionHandler: WindowExceptionHandler? = null,
        content: @Composable (WindowDescriptor) -> Unit
    ) {
        Logger.info("Show window request. Window: $title, type: $type")
        // Undecorated windows get no title bar. Otherwise a title bar exists only where custom
        // decorations are supported, since winDecorations is null elsewhere.
        val windowDecorations = if (undecorated) null else this.winDecorations
        val titleBar = windowDecorations?.createCustomTitleBar()
        titleBar?.setHeight(APP_FULL_WIDE_WINDOW_HEADER_HEIGHT)

        val windowInfo = WindowInfo(
            type,
            size,
            growPolicy,
            minSize,
            position,
            visible,
            title,
            undecorated,
            resizable,
            alwaysOnTop,
            closeOnFocusLost,
            titleBar,
            exceptionHandler,
            content
        )

        addWindow(windowInfo)
    }

    /**
     * Resolved once per manager at construction; null when the platform lacks custom decoration
     * support.
     */
    private val winDecorations: WindowDecorations? = if (isCustomDecorationsSupported()) JBR.getWindowDecorations() else null

    fun showDialog(
        size: DpSize,
        growPolicy: WindowGrowPolicy? = null,
        minSize: DpSize = DpSize.Unspecified,
        position: WindowPosition = WindowPosition.PlatformDefault,
        visible: Boolean = true,
        title: String = "",
        undecorated: Boolean = false,
        resizable: Boolean = true,
        alwaysOnTop: Boolean = false,
        closeOnFocusLost: Boolean = false,
        exceptionHandler: WindowExceptionHandler? = null,
        content: @Composable (WindowDescriptor) -> Unit
    ) {
        // Same as showWindow with the type fixed to DIALOG, so callers cannot pass a type here.
        showWindow(size, growPolicy, minSize, position, WindowType.DIALOG, visible, title, undecorated, resizable, alwaysOnTop, closeOnFocusLost, exceptionHandler, content)
    }

    fun isAnyWindowShown() : Boolean {
        return _windows.any { it.visible }
    }

    /**
     * Starts false and is recomputed from isAnyWindowShown after every addWindow and removeWindow
     * call.
     */
    private val anyWindowShownStateFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)

    fun isAnyWindowShownFlow() : StateFlow<Boolean> {
        return anyWindowShownStateFlow
    }

    internal fun removeWindow(windowInfo: WindowInfo) {
        _windows.remove(windowInfo)
        anyWindowShownStateFlow.update { isAnyWindowShown() }
        // Hide the dock icon once the last window that needed it is gone
        if(!_windows.any { it.showDockIcon }) {
            // Checked after removal: with two dock windows open, removing one leaves the other and
            // keeps the icon, and removing the second hides it.
            if(windowInfo.showDockIcon && OS.isMac()){
                MacUtil.setDockIconVisibility(false)
            }
        }
    }

    internal fun addWindow(windowInfo: WindowInfo) {
        // Show the dock icon when the first window that needs it appears
        if(!_windows.any { it.showDockIcon }) {
            // Checked before adding, so only the first window needing the dock icon shows it;
            // later ones find it already counted.
            if(windowInfo.showDockIcon && OS.isMac()){
                MacUtil.setDockIconVisibility(true)
            }
        }
        _windows.add(windowInfo)
        // Updated after the add so that the new window's visible flag is included.
        anyWindowShownStateFlow.update { isAnyWindowShown() }
    }
}
