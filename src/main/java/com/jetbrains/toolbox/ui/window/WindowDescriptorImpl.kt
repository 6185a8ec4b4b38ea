/*
 * Adapts a Compose desktop window to the WindowDescriptor interface. Size, minimized state and
 * position read and write the given WindowState directly, visibility goes through the caller's
 * MutableState, and closing is delegated to the supplied callback. Focus and bounds come from
 * state holders built once at construction from the AWT window, and the bounds holder is given the
 * coroutine scope.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.WindowDescriptor

internal class WindowDescriptorImpl(
  private val state: WindowState,
  private val scope: FrameWindowScope,
  private val visibilityState: MutableState<Boolean>,
  coroutineScope: CoroutineScope,
  private val closeCallback: () -> Unit
) : WindowDescriptor {
  private val focusedState = createFocusedState(scope.window) { scope.window.title }
  /**
   * Initial bounds are built from the WindowState's position and size; for example, position (100,
   * 50) with size 800×600 gives left 100, top 50, right 900, bottom 650.
   */
  private val boundsState = createBoundsState(
    scope.window,
    state.run { DpRect(position.x, position.y, position.x + size.width, position.y + size.height) },
    listenerScope = coroutineScope,
    winTitleSupplier = { scope.window.title }
  )

  override val size: DpSize
    get() = state.size

  override var isMinimized: Boolean
    get() = state.isMinimized
    set(value) {
      state.isMinimized = value
    }

  override var position: WindowPosition
    get() = state.position
    set(value) {
      state.position = value
    }

  override val window: Window
    get() = scope.window

  override val isFocused: Boolean
    get() = focusedState.value

  override var isVisible: Boolean
    get() = visibilityState.value
    set(value) {
      // The visibility flag belongs to the caller, so writing it changes state the owner of the
      // window also reads.
      visibilityState.value = value
    }

  override var bounds: DpRect
    get() = boundsState.value
    set(value) {
      // This setter changes only boundsState and leaves state.position and state.size untouched
      // here.
      boundsState.value = value
    }

  /**
   * The window is raised first and then asked for keyboard focus.
   */
  override fun toFront(): Unit = scope.window.run {
    toFront()
    requestFocus()
  }

  override fun close() = closeCallback()
}
