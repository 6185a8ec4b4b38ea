package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * A provider's screen: its environments (each opens its own screen), and the form for a new one.
 * A page the provider puts in place of the screen is shown instead. In the tray widget (not [isWide])
 * the app's main header stands above it, as on the provider's loading page.
 */
@Composable
fun GatewayProviderView(
  model: DevEnvironmentProviderViewModel,
  isWide: Boolean,
  selfUpdates: SelfUpdateViewModel,
  providerSelectorViewModel: ProviderSelectorViewModel,
) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  val state by model.state.collectAsState()
  val actions by state.actions.collectAsState()
  DisposableEffect(model) {
    model.notifyProviderVisible(true)
    onDispose { model.notifyProviderVisible(false) }
  }
  // A page in place of the screen (e.g. the sign-in page) keeps the main header, so the user can go to another provider.
  state.replacementPage?.let {
    val title by it.pageWrapper.title.collectAsState()
    GatewayViewWithMainHeader(isWide, ViewTitle(title), selfUpdates, providerSelectorViewModel, state.backgroundColors) { GatewayUiPageContent(it) }
    return
  }
  GatewayViewWithMainHeader(isWide, ViewTitle(state.name.notr(), additionalActions = actions), selfUpdates, providerSelectorViewModel, state.backgroundColors) {
    ScrollableColumn(verticalArrangement = Arrangement.spacedBy(1.unit)) {
      when {
        state.isLoading -> SecondaryText(state.loadingEnvironmentsDescription.localize(i18n))
        state.environments.isEmpty() -> SecondaryText(state.noEnvironmentsContent.description.localize(i18n))
      }
      state.environments.forEach { environment ->
        DisposableEffect(environment.id) {
          val visible = model.notifyEnvironmentVisible(environment.id)
          onDispose { visible.close() }
        }
        Row(
          Modifier.fillMaxWidth().clickable { navigator.navigate(Screen.GatewayEnvironment(environment.id)) }.padding(vertical = 0.5.unit),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(environment.name, Modifier.weight(1f))
          SecondaryText(getConnectionStatus(environment.environmentState, environment.agentState).text.localize(i18n))
        }
      }
      if (state.canCreateNewEnvironment) {
        Button(i18n.tr("New Environment")) { model.toggleNewEnvironmentForm() }
        if (state.newEnvironmentPageExpanded) {
          GatewayUiPageContent(remember(state.newEnvironmentPage) { GatewayUiPageViewModel(state.newEnvironmentPage, i18n) })
        }
      }
    }
  }
}
