/*
 * Implemented by objects that may expose a navigator, or null.
 */
package com.jetbrains.toolbox.ui.navigation

interface NavigatorHolder {
  val navigator: Navigator?
}
