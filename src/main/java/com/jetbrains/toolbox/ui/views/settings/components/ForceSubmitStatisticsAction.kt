/*
 * Wraps the model's forced statistics submission as a no-argument callback, so it can serve as a
 * click handler.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

internal class ForceSubmitStatisticsAction(private val model: SettingsViewModel.Internal) : () -> Unit {
  override fun invoke() {
    model.forceSubmitStatistics()
  }
}
