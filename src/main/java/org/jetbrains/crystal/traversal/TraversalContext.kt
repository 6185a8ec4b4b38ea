/*
 * Moves keyboard focus among registered targets by index, in the order addTarget added them.
 * Single steps, page steps of pageSize, and jumps to the first or last target each request focus
 * on one target, clamped to the list's ends. The Compose-state version lets readers recompose
 * after invalidate.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.collection.mutableVectorOf
import androidx.compose.ui.focus.FocusRequester

internal class TraversalContext(private val pageSize: Int) {
  private val targets: MutableVector<TraversalTargetState> = mutableVectorOf()
  private val _version: MutableState<Int> = mutableStateOf(0)

  val version: Int
    get() = _version.value

  // Cycles through a small range; only a change of value matters to readers.
  fun invalidate() {
    _version.value = (_version.value + 1) % 10
  }

  fun addTarget(target: TraversalTargetState) {
    targets.add(target)
  }

  fun removeTarget(target: TraversalTargetState) {
    targets.remove(target)
  }

  fun up() = up(1)
  fun down() = down(1)
  fun pageUp() = up(pageSize)
  fun pageDown() = down(pageSize)

  fun home() {
    targets.firstOrNull()?.focusRequester?.requestFocus()
  }

  fun end() {
    targets.lastOrNull()?.focusRequester?.requestFocus()
  }

  /**
   * Index of the first target reporting focus, or -1 when none does; it is recomputed on each
   * read.
   */
  private val focusedIndex
    get() = targets.indexOfFirst { it.isFocused }

  // With nothing focused, moving up starts from past the last target.
  private fun up(count: Int) {
    val nextIndex = when {
      targets.size == 0 -> return
      else -> maxOf(0, ((focusedIndex.takeIf { it != -1 } ?: targets.size) - count))
    }

    targets[nextIndex].focusRequester.requestFocus()
  }

  private fun down(count: Int) {
    val nextIndex = when {
      targets.size == 0 -> return
      else -> minOf(focusedIndex + count, targets.size - 1)
    }
    targets[nextIndex].focusRequester.requestFocus()
  }
}
