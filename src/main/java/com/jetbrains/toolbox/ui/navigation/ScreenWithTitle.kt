/*
 * Pairs a screen with its title so going back restores both.
 */
package com.jetbrains.toolbox.ui.navigation

import com.jetbrains.toolbox.api.localization.LocalizableString

data class ScreenWithTitle(
  val screen: Screen,
  val title: LocalizableString
)
