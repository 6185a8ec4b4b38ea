/*
 * Builds WindowDescriptor objects for frame windows and dialogs, and provides the shared Compose
 * state helpers those descriptors delegate to. Focus is a boolean state that an AWT focus listener
 * sets on gain and loss. Bounds are kept in sync in both directions. AWT move and resize events
 * copy the window's current bounds into the state, and a coroutine in the caller's scope watches
 * the state through snapshotFlow and writes descriptor-side edits back to the window. The
 * coroutine runs until that scope is cancelled, so the scope's lifetime decides how long bounds
 * edits reach the window.
 */
@file:JvmName("DescriptorsKt")

package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.jetbrains.crystal.WindowDescriptor
import org.tinylog.kotlin.Logger

fun createWindowDescriptor(
  state: WindowState,
  scope: FrameWindowScope,
  visibilityState: MutableState<Boolean>,
  coroutineScope: CoroutineScope,
  closeCallback: () -> Unit,
): WindowDescriptor {
  return WindowDescriptorImpl(state, scope, visibilityState, coroutineScope, closeCallback)
}

fun createDialogDescriptor(
  state: DialogState,
  scope: DialogWindowScope,
  visibilityState: MutableState<Boolean>,
  coroutineScope: CoroutineScope,
  closeCallback: () -> Unit,
): WindowDescriptor {
  return DialogDescriptorImpl(state, scope, visibilityState, coroutineScope, closeCallback)
}

/**
 * The state starts as true whatever the window's real focus is, and stays that way until the first
 * focus event arrives. The title supplier is called lazily, on each event only, so a changed title
 * shows up in the logs.
 */
internal fun createFocusedState(window: Window, winTitleSupplier: () -> String): MutableState<Boolean> {
  val state = mutableStateOf(true)
  window.addWindowFocusListener(object : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
      state.value = true
      Logger.trace("Window ${winTitleSupplier()} gained focus")
    }

    override fun windowLostFocus(e: WindowEvent) {
      state.value = false
      Logger.trace("Window ${winTitleSupplier()} lost focus")
    }
  })
  return state
}

internal fun createBoundsState(
  window: Window,
  initRect: DpRect,
  listenerScope: CoroutineScope,
  winTitleSupplier: () -> String,
): MutableState<DpRect> {
  val state = mutableStateOf(initRect)
  window.addComponentListener(object : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent?) {
      // Both handlers read window.bounds instead of the event, so the state always holds the
      // window's full current rectangle.
      state.value = window.bounds.toDpRect()
      Logger.trace { "Window ${winTitleSupplier()} resized. WindowDescriptor.bounds changed to ${state.value}" }
    }

    override fun componentMoved(e: ComponentEvent?) {
      state.value = window.bounds.toDpRect()
      Logger.trace { "Window ${winTitleSupplier()} moved. WindowDescriptor.bounds changed to ${state.value}" }
    }

    // Pixel integers are taken as Dp one to one. For example, Rectangle(10, 20, 300, 200) becomes
    // DpRect(left 10, top 20, right 310, bottom 220).
    private fun Rectangle.toDpRect(): DpRect {
      val position = DpOffset(x.dp, y.dp)
      val size = DpSize(width.dp, height.dp)
      return DpRect(position, size)
    }
  })

  // Push descriptor-side bounds changes back to the AWT window, skipping the initial value
  listenerScope.launch {
    // Width and height come from right minus left and bottom minus top, and toInt truncates
    // fractions. For example, DpRect(10, 20, 310.7, 220) gives Rectangle(10, 20, 300, 200).
    snapshotFlow { state.value }.drop(1).collect { newBounds ->
      val rect = Rectangle(
        newBounds.left.value.toInt(),
        newBounds.top.value.toInt(),
        (newBounds.right - newBounds.left).value.toInt(),
        (newBounds.bottom - newBounds.top).value.toInt(),
      )

      // When an AWT event has just written the window's bounds into the state, the flow emits that
      // same rectangle, and this check skips setting it again.
      if (rect != window.bounds) {
        window.bounds = rect
        Logger.trace { "WindowDescriptor.bounds for window ${winTitleSupplier()} has changed. Window bounds changed to $rect" }
      }
    }
  }

  return state
}
