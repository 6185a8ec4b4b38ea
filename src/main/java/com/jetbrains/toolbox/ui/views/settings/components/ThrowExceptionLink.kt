/*
 * Shows a link inside a row; clicking it calls the model's throwException directly, with no
 * confirmation step.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Link

@Composable
fun RowScope.ThrowExceptionLink(model: SettingsViewModel.Internal) {
  Link("Throw Exception") {
    model.throwException()
  }
}
