package com.jetbrains.toolbox

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Makes the view models of the remote-development providers and their environments. */
interface ProviderViewManager {
  fun providersListView(): ProvidersListViewModel

  /** Null when no provider has [providerId]. */
  suspend fun providerView(
    providerId: String,
    coroutineScope: CoroutineScope,
    refreshFlow: SharedFlow<Boolean>?,
    initialExpanded: Boolean,
    uiCoroutineScope: CoroutineScope,
  ): DevEnvironmentProviderViewModel?

  /** What a provider's screen shows before the provider has loaded; null for an unknown provider. */
  fun providerStaticData(providerId: String): ProviderStaticData?

  suspend fun environmentView(devEnvironmentId: DevEnvironmentId, coroutineScope: CoroutineScope): DevEnvironmentViewModel?

  fun providerSelector(scope: CoroutineScope): ProviderSelectorViewModel

  /** Transfer speeds of a remote connection, shown only while the internal bandwidth setting is on. */
  fun settingsGatedBandwidthModel(transportStats: StateFlow<TransportStatistics?>): Flow<RemoteEnvironmentBandwidthUsageViewState?>

  val environments: StateFlow<List<DevEnvironment>>

  /** The screen of a provider, made once its view model has loaded. */
  suspend fun loadProvider(providerId: DevEnvironmentProviderId, scope: CoroutineScope, isWide: Boolean): @Composable () -> Unit

  /** The screen of a page that a provider's plugin shows. */
  suspend fun loadUiPage(screen: Screen.GatewayUiPage, scope: CoroutineScope): @Composable () -> Unit
}

/** A provider's name and colours, and the loading title (the provider's own, or "Loading <name>…"). */
data class ProviderStaticData(
  val providerId: String,
  val name: String,
  val backgroundColors: BackgroundColors,
  val customLoadingText: LocalizableString?,
) {
  val loadingText: LocalizableString get() = customLoadingText ?: trl("Loading {{providerName}}…", "providerName" to name)
}
