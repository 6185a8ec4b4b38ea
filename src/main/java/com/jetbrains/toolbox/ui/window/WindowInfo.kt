/*
 * Describes a window to open: its type, sizing, grow policy, placement, decoration and behaviour
 * flags, plus the composable content, which runs with a WindowDescriptor receiver. The
 * hand-written equals and hashCode cover every constructor property in the same order. Two
 * instances are therefore equal only when all of those fields match, including the content and
 * exceptionHandler lambdas, which for plain lambdas generally means the same instance.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.WindowDecorations
import org.jetbrains.crystal.WindowDescriptor

class WindowInfo(
  val type: WindowType,
  val size: DpSize,
  val growPolicy: WindowGrowPolicy?,
  val minSize: DpSize,
  val position: WindowPosition,
  val visible: Boolean,
  val title: String,
  val undecorated: Boolean,
  val resizable: Boolean,
  val alwaysOnTop: Boolean,
  val closeOnFocusLost: Boolean,
  val customTitleBar: WindowDecorations.CustomTitleBar?,
  val exceptionHandler: WindowExceptionHandler?,
  val content: @Composable WindowDescriptor.() -> Unit
) {
  /**
   * Derived rather than passed in, so it is true only for a decorated WINDOW. For example,
   * undecorated = true gives false whatever the type. It is left out of equals and hashCode, but
   * it depends only on fields that are compared.
   */
  val showDockIcon: Boolean = !undecorated && type == WindowType.WINDOW

  /**
   * The content lambda is printed with its default string form.
   */
  override fun toString(): String =
    "WindowInfo(type=$type, size=$size, growPolicy=$growPolicy, minSize=$minSize, position=$position, " +
      "visible=$visible, title=$title, undecorated=$undecorated, resizable=$resizable, alwaysOnTop=$alwaysOnTop, " +
      "closeOnFocusLost=$closeOnFocusLost, customTitleBar=$customTitleBar, exceptionHandler=$exceptionHandler, " +
      "content=$content)"

  /**
   * Folds each field with the multiplier 31, and a null optional field contributes 0. Any field
   * added to equals must be added here too, or equal objects could hash differently.
   */
  override fun hashCode(): Int {
    var result = type.hashCode()
    result = result * 31 + size.hashCode()
    result = result * 31 + (growPolicy?.hashCode() ?: 0)
    result = result * 31 + minSize.hashCode()
    result = result * 31 + position.hashCode()
    result = result * 31 + visible.hashCode()
    result = result * 31 + title.hashCode()
    result = result * 31 + undecorated.hashCode()
    result = result * 31 + resizable.hashCode()
    result = result * 31 + alwaysOnTop.hashCode()
    result = result * 31 + closeOnFocusLost.hashCode()
    result = result * 31 + (customTitleBar?.hashCode() ?: 0)
    result = result * 31 + (exceptionHandler?.hashCode() ?: 0)
    result = result * 31 + content.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The class is final, so this check means exactly a WindowInfo.
    if (other !is WindowInfo) return false
    if (type != other.type) return false
    if (size != other.size) return false
    if (growPolicy != other.growPolicy) return false
    if (minSize != other.minSize) return false
    if (position != other.position) return false
    if (visible != other.visible) return false
    if (title != other.title) return false
    if (undecorated != other.undecorated) return false
    if (resizable != other.resizable) return false
    if (alwaysOnTop != other.alwaysOnTop) return false
    if (closeOnFocusLost != other.closeOnFocusLost) return false
    if (customTitleBar != other.customTitleBar) return false
    if (exceptionHandler != other.exceptionHandler) return false
    if (content != other.content) return false
    return true
  }
}
