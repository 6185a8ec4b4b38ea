/*
 * Wraps the model as a no-argument function that asks it to show unsent statistics.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ShowUnsentStatisticsAction(private val receiver: SettingsViewModel.Internal) : () -> Unit {
  override fun invoke() {
    receiver.showUnsentStatistics()
  }
}
