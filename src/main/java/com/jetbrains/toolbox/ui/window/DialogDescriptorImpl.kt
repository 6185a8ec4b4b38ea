/*
 * Adapts a Compose DialogState and its dialog window to WindowDescriptor. Visibility is delegated
 * to the caller's state, and focus and bounds come from the shared helpers. Position and size read
 * the dialog state directly, closing is handed to the callback, and minimizing is not supported.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.WindowPosition
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

internal class DialogDescriptorImpl(
  private val state: DialogState,
  private val scope: DialogWindowScope,
  visibilityState: MutableState<Boolean>,
  coroutineScope: CoroutineScope,
  private val closeCallback: () -> Unit,
) : WindowDescriptor {
  override var isVisible by visibilityState

  override val isFocused by createFocusedState(scope.window) { scope.window.title }
  /**
   * The starting rectangle is the dialog state's position plus its size. After that, AWT events
   * and bounds assignments keep it current.
   */
  override var bounds by createBoundsState(
    scope.window,
    DpRect(
      left = state.position.x,
      top = state.position.y,
      right = state.position.x + state.size.width,
      bottom = state.position.y + state.size.height,
    ),
    listenerScope = coroutineScope,
    winTitleSupplier = { scope.window.title },
  )
  override var position: WindowPosition
    get() = state.position
    set(position) {
      state.position = position
    }

  override val size: DpSize
    get() = state.size

  override val window: Window
    get() = scope.window

  /**
   * Always reports false. Setting it only logs a warning.
   */
  override var isMinimized: Boolean
    get() = false
    set(_) = Logger.warn { "Dialogs cannot be minimized. Ignoring the call" }

  override fun close() {
    closeCallback.invoke()
  }

  override fun toFront() {
    scope.window.toFront()
    // toFront alone may not move keyboard focus, so focus is also requested.
    scope.window.requestFocus()
  }
}
