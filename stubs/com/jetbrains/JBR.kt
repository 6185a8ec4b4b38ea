// Stand-in for the JetBrains Runtime API com.jetbrains.JBR (not served by any registry here): this
// program runs on a stock JDK, so every JBR service answers "not supported" and callers take their
// fallback path; the system utilities do what a stock JDK can.
package com.jetbrains

import androidx.compose.ui.unit.Dp
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.util.function.Supplier

interface WindowDecorations {
  fun setCustomTitleBar(frame: Frame, titleBar: CustomTitleBar)
  fun setCustomTitleBar(dialog: Dialog, titleBar: CustomTitleBar)
  fun createCustomTitleBar(): CustomTitleBar

  interface CustomTitleBar {
    val height: Float
    fun setHeight(height: Dp)
    fun forceHitTest(client: Boolean)
  }
}

interface RoundedCornersManager {
  fun setRoundedCorners(window: Window, params: Any)
}

interface Jstack {
  fun includeInfoFrom(supplier: Supplier<String>)
}

interface SystemUtils {
  fun fullGC()
}

interface JBRFileDialog {
  var hints: Int

  companion object {
    /** The JBR extension of [dialog]; a stock JDK's dialogs have none. */
    fun get(dialog: FileDialog): JBRFileDialog? = null
  }
}

object JBR {
  private fun unsupported(service: String): Nothing =
    throw UnsupportedOperationException("$service is not supported: not running on the JetBrains Runtime")

  fun isWindowDecorationsSupported(): Boolean = false
  fun getWindowDecorations(): WindowDecorations = unsupported("WindowDecorations")
  fun isRoundedCornersManagerSupported(): Boolean = false
  fun getRoundedCornersManager(): RoundedCornersManager = unsupported("RoundedCornersManager")

  /** No JBR jstack hook on a stock JDK. */
  fun getJstack(): Jstack? = null

  fun getSystemUtils(): SystemUtils = object : SystemUtils {
    override fun fullGC() = System.gc()
  }
}
