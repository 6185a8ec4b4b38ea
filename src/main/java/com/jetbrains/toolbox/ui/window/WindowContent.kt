/*
 * Renders a window's content and starts its window-level effects in Compose. When the window has a
 * grow policy, the content is wrapped so it can measure past the window's bounds, and its laid-out
 * size drives `resizeWindow`. Modal dialogs from the dialog manager are drawn as popups over the
 * content. Each window behaviour then runs as a `LaunchedEffect` keyed on the state it tracks, so
 * it restarts whenever that value changes.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import java.awt.Window
import kotlin.jvm.internal.Ref
import org.jetbrains.crystal.WindowDescriptor

internal class WindowContent(
  private val win: WindowInfo,
  private val descriptor: WindowDescriptor,
  private val modalDialogManager: ComposeModalDialogManager,
  private val settingsScale: State<Float>,
  private val startTime: Long,
  private val service: ComposeWindowsService,
  private val awtWindow: Ref.ObjectRef<Window?>
) {

  @Composable
  operator fun invoke() {
    // ============ Possibly wrap content when growPolicy is in use=============== //
    val growPolicy = win.growPolicy
    // Without a grow policy the content takes whatever size the window gives it, and nothing
    // resizes the window.
    if (growPolicy == null) {
      win.content(descriptor)
    } else {
      // Density is read here because the `onGloballyPositioned` callback is not composable and
      // cannot read `LocalDensity` itself.
      val density = LocalDensity.current
      Box(
        modifier = when {
          // `unbounded = true` lets the content measure larger than the incoming constraints, so
          // the resize sees its natural size rather than the current window size.
          growPolicy.isVertical && growPolicy.isHorizontal -> Modifier.wrapContentSize(unbounded = true)
          growPolicy.isVertical -> Modifier.wrapContentHeight(unbounded = true)
          growPolicy.isHorizontal -> Modifier.wrapContentWidth(unbounded = true)
          else -> Modifier
        }
          .onGloballyPositioned { coordinates ->
            density.resizeWindow(
              descriptor = descriptor,
              contentCoordinates = coordinates,
              growPolicy = growPolicy
            )
          },
        contentAlignment = Alignment.TopStart
      ) {
        win.content(descriptor)
      }
    }
    // =================== /wrap when growPolicy is in use /=============== //


    // render the dialogs held by the modal dialog manager
    modalDialogManager.dialogs.forEach { dialog: ModalDialogInfo ->
      service.Popup(dialog) {
        modalDialogManager.closePopup(dialog)
      }
    }

    // ============= Handle Awt Window effects, all based on "WindowDescriptor" handle =============//
    LaunchedEffect(descriptor.window, AwtWindowEffect(awtWindow, descriptor))

    // Handling scale changes of the settings
    val lastScale by settingsScale
    // Reading `lastScale` through the delegate subscribes this composition to `settingsScale`, so
    // a scale change recomposes and restarts the effect.
    LaunchedEffect(lastScale, SettingsScaleEffect(win, descriptor, settingsScale))

    // minimum size handling
    val minSize = win.minSize
    LaunchedEffect(minSize, MinSizeEffect(win, descriptor))

    // Visibility handling
    val isVisible = descriptor.isVisible
    LaunchedEffect(isVisible, VisibleEffect(descriptor))

    // Toggle Undecorated
    val isUndecorated = win.undecorated
    LaunchedEffect(isUndecorated, UndecoratedEffect(win, descriptor))

    // Close on focus lost logic
    if (win.closeOnFocusLost) {
      val isFocused = descriptor.isFocused
      // `toList` takes a snapshot as the key, so opening or closing a dialog restarts the focus
      // effect.
      val dialogs = modalDialogManager.dialogs.toList()
      LaunchedEffect(isFocused, dialogs, FocusEffect(descriptor, modalDialogManager, win))
    }

    // Effect keyed on the descriptor, given the start time
    LaunchedEffect(descriptor, TimeEffect(descriptor, win, startTime))



  }

}
