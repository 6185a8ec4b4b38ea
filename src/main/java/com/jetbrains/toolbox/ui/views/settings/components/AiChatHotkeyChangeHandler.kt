/*
 * Adapts the settings view model into a plain string callback, forwarding each hotkey value to
 * onAiChatHotkeyChange unchanged.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class AiChatHotkeyChangeHandler(
  private val model: SettingsViewModel.Internal
) : (String) -> Unit {
  override fun invoke(hotkey: String) {
    model.onAiChatHotkeyChange(hotkey)
  }
}
