/*
 * Immutable description of a modal dialog: its size, offset, whether an outside click closes it,
 * open and close callbacks, and content.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

data class ModalDialogInfo(
  val size: DpSize,
  val position: DpOffset,
  val closeOnClickOutside: Boolean,
  val onClosed: () -> Unit,
  val onOpened: () -> Unit,
  val content: @Composable (size: Any) -> Unit,
)
