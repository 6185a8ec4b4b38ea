/*
 * Defines the per-window contract that composables read through a composition local. It gives
 * access to focus, visibility, minimization, position, size and bounds, actions to raise or close
 * the window, and the AWT window itself.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import java.awt.Window

public interface WindowDescriptor {
    public val isFocused: Boolean
    public var isVisible: Boolean
    public var isMinimized: Boolean
    public var position: WindowPosition
    /**
     * Read-only here, unlike bounds. WindowContainerSizeFixer converts its width to pixels as the
     * reference width.
     */
    public val size: DpSize
    public var bounds: DpRect

    public fun toFront()
    public fun close()

    /**
     * The underlying AWT window.
     */
    public val window: Window
}

/**
 * Reading this local with no provider above it fails with IllegalStateException from error().
 */
public val LocalWindowDescriptor: ProvidableCompositionLocal<WindowDescriptor> = compositionLocalOf {
    error("No Window Descriptor provided")
}

/** The same local under the name some callers use. */
@get:JvmName("localWindowDescriptorAlias")
public val localWindowDescriptor: ProvidableCompositionLocal<WindowDescriptor> get() = LocalWindowDescriptor
