/*
 * Adapts a Boolean toggle callback into a call on the settings model, passing each checked state
 * through unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class AnimatedBorderStyleChangeHandler(private val model: SettingsViewModel.Internal) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    model.onAnimatedBorderStyleChange(checked)
  }
}
