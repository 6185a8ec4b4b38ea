package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.State
import androidx.compose.ui.unit.isSpecified
import java.awt.Frame
import java.awt.Window
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

/** The blocks [WindowContent] runs in LaunchedEffect for a shown window, each keyed by what it follows. */
internal typealias WindowEffect = suspend CoroutineScope.() -> Unit

/** Keeps the AWT window at hand for the close callback. */
internal fun AwtWindowEffect(awtWindow: Ref.ObjectRef<Window?>, descriptor: WindowDescriptor): WindowEffect = {
    awtWindow.element = descriptor.window
}

/** Scales the window's own size by the UI scale setting: 1.25 makes an 800×600 window 1000×750. */
internal fun SettingsScaleEffect(win: WindowInfo, descriptor: WindowDescriptor, settingsScale: State<Float>): WindowEffect = {
    if (win.growPolicy == null && win.size.isSpecified) {
        val scale = settingsScale.value
        descriptor.window.setSize((win.size.width.value * scale).roundToInt(), (win.size.height.value * scale).roundToInt())
    }
}

internal fun MinSizeEffect(win: WindowInfo, descriptor: WindowDescriptor): WindowEffect = {
    descriptor.window.minimumSize = win.minSize.toDimension()
}

/** A window made visible again comes to the front. */
internal fun VisibleEffect(descriptor: WindowDescriptor): WindowEffect = {
    if (descriptor.isVisible) descriptor.toFront()
}

/** A frame can change its decorations only while it is not displayable. */
internal fun UndecoratedEffect(win: WindowInfo, descriptor: WindowDescriptor): WindowEffect = {
    val frame = descriptor.window as? Frame
    if (frame != null && frame.isUndecorated != win.undecorated && !frame.isDisplayable) {
        frame.isUndecorated = win.undecorated
    }
}

internal fun FocusEffect(descriptor: WindowDescriptor, manager: ComposeModalDialogManager, win: WindowInfo): WindowEffect = {
    if (!descriptor.isFocused) {
        Logger.trace { "Window ${win.title} lost focus" }
        SwingUtilities.invokeLater(CloseUnfocusedWindow(descriptor, manager, win))
    }
}

internal fun TimeEffect(descriptor: WindowDescriptor, win: WindowInfo, startTime: Long): WindowEffect = {
    SwingUtilities.invokeLater(AttachWindowTimingListener(descriptor, win, startTime))
}
