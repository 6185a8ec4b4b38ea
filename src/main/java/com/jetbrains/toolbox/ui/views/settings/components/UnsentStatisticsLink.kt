/*
 * Renders a "Show unsent statistics…" link in a row whose click runs a ShowUnsentStatisticsAction
 * built from the settings model.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Link

internal class UnsentStatisticsLink(
  private val model: SettingsViewModel.Internal,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // remember(model) builds the action once per model, so recompositions keep the same onClick
    // instance.
    Link(
      text = "Show unsent statistics\u2026",
      onClick = remember(model) { ShowUnsentStatisticsAction(model) },
    )
  }
}
