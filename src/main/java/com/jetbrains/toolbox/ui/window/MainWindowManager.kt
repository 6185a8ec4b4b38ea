/*
 * Contract for showing the main window and exposing its descriptor as observable Compose state, on
 * top of navigation holding.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.State
import com.jetbrains.toolbox.ui.navigation.NavigatorHolder
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.WindowDescriptor

interface MainWindowManager : NavigatorHolder {
  /**
   * The screen may be left null, which is the default.
   */
  fun showMainWindow(screen: Screen? = null)

  fun getWindowDescriptorState(): State<WindowDescriptor?>
}
