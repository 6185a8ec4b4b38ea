/*
 * Renders the connection-test step of joining an organization's JetBrains IDE Services setup. It
 * shows a heading, a line saying the organization will manage tools and settings, and the view
 * model's config URL, followed by a connection panel and a Cancel button. The invoke extension on
 * ColumnScope must be called inside a Column. Testing and cancelling go to
 * JoinEnterpriseViewModel, while proxy setup goes to the callback the caller supplies.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Content of the IDE Services connection test: connection details and a cancel button.
 */
internal class ProposeEnterpriseConfigTestEnterpriseConnectionContent(
  private val i18n: I18n,
  private val viewModel: JoinEnterpriseViewModel,
  private val onConfigureProxy: () -> Unit,
) {

  @Composable
  operator fun ColumnScope.invoke() {
    // weight(1f) lets this Box take all leftover column height, so the Cancel button below ends up
    // at the bottom.
    Box(
      modifier = Modifier
        .padding(0.unit)
        .weight(1f),
      contentAlignment = Alignment.TopStart
    ) {
      Column(modifier = Modifier.padding(top = 5.unit)) {
        Spacer(Modifier.height(21.unit))

        // The non-breaking spaces keep the product name on one line when the 300 dp width limit
        // wraps the heading.
        Text(text = i18n.tr("Connecting to JetBrains\u00a0IDE\u00a0Services"),
          modifier = Modifier.widthIn(max = 300.dp),
          style = MaterialTheme.typography.h1)

        Spacer(Modifier.height(2.5.unit))

        Column(modifier = Modifier.widthIn(max = 300.dp)) {
          SecondaryText(i18n.tr("Tools and settings will be managed by the organization"))
        }

        Spacer(Modifier.height(2.5.unit))

        Text(text = viewModel.configUrl, color = CrystalPalette.Blues.secondaryAccent.current)

        Spacer(Modifier.height(1.5.unit))

        // The proxy settings view model must be the SettingsViewModel.Proxy subtype, or this cast
        // throws.
        val proxySettingsViewModel = (viewModel.proxySettingsViewModel as SettingsViewModel.Proxy)

        // Keying remember on viewModel keeps one lambda instance across recompositions and builds
        // a new one only when viewModel changes.
        val onTest: () -> Unit = remember(viewModel) { { viewModel.testConnection() } }

        IdeServicesConnection(
          proxySettingsViewModel,
          onTest,
          onConfigureProxy
        )
      }

    }

    // This keeps the done reference stable across recompositions in the same way as onTest.
    val onCancel: () -> Unit = remember(viewModel) { viewModel::done }

    Button(text = i18n.tr("Cancel"), onClick = onCancel)

  }
}
