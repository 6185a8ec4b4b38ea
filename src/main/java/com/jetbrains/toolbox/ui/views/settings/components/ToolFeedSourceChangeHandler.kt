/*
 * Adapts the settings view model into a function taking a ToolFeedSource, passing each selected
 * source straight to onToolFeedSourceChange.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ToolFeedSourceChangeHandler(
  private val model: SettingsViewModel.Internal
) : (ToolFeedSource) -> Unit {
  override fun invoke(source: ToolFeedSource) {
    model.onToolFeedSourceChange(source)
  }
}
