/*
 * Renders a "Force submit statistics" link in a row; clicking it calls forceSubmitStatistics on
 * the settings model through ForceSubmitStatisticsAction.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Link

internal class ForceSubmitStatisticsLink(
  private val model: SettingsViewModel.Internal,
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // remember(model) keeps one action instance per model across recompositions, so onClick stays
    // stable and is rebuilt only when the model changes.
    Link(
      text = "Force submit statistics",
      onClick = remember(model) { ForceSubmitStatisticsAction(model) },
    )
  }
}
