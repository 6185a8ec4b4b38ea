/*
 * Builds the view models behind the remote-development provider screens. It looks providers and
 * environments up in DevEnvironmentManager, hands the shared managers to each model, and passes
 * itself in so those models can call back here. Bandwidth figures come from a polled flow that
 * turns cumulative transport byte counts into per-second speeds, gated by internal settings. The
 * environments property merges every provider's environment list into one state. loadProvider and
 * loadUiPage wrap this in composable content for navigation.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import org.koin.core.context.GlobalContext
import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.GatewayProviderView
import com.jetbrains.toolbox.ui.views.GatewayUiPageView
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModelImpl
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModelImpl
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.UnknownDevEnvironmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

internal class ProviderViewManagerImpl(
  private val devEnvironmentManager: DevEnvironmentManager,
  private val pluginManager: PluginManager,
  private val imageManager: ImageManager,
  private val snackbarManager: SnackbarManager,
  private val logArchiveCollector: RemoteDevLogArchiveCollector,
  private val environmentVisibilityManager: EnvironmentVisibilityManager,
  private val i18nManager: I18nManager,
  private val settingsManager: SettingsManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val statisticsManager: StatisticsManager,
  private val clock: Clock
) :
  ProviderViewManager {
  override fun providersListView(): ProvidersListViewModel {
    return ProvidersListViewModel(devEnvironmentManager, pluginManager, imageManager)
  }

  /**
   * Returns null when no provider has this id, so nothing is built. Otherwise the model is
   * constructed on Dispatchers.IO, and the caller resumes on its own dispatcher afterwards.
   */
  override suspend fun providerView(
    providerId: String,
    coroutineScope: CoroutineScope,
    refreshFlow: SharedFlow<Boolean>?,
    initialExpanded: Boolean,
    uiCoroutineScope: CoroutineScope
  ): DevEnvironmentProviderViewModel? {
    val providerFacade = devEnvironmentManager.findProvider(DevEnvironmentProviderId(providerId)) ?: return null

    return withContext(Dispatchers.IO) {
      DevEnvironmentProviderViewModelImpl(
        providerFacade,
        coroutineScope,
        snackbarManager,
        logArchiveCollector,
        i18nManager.state,
        environmentVisibilityManager,
        refreshFlow,
        initialExpanded,
        statisticsManager,
        this@ProviderViewManagerImpl,
        pluginManager,
        availableTools,
        settingsManager.settings,
        uiCoroutineScope
      )
    }
  }

  /**
   * Yields null for an unknown provider. Otherwise it copies the provider's name and background
   * colors, with the last field left null.
   */
  override fun providerStaticData(providerId: String): ProviderStaticData? {
    return devEnvironmentManager.findProvider(DevEnvironmentProviderId(providerId))?.let {
      ProviderStaticData(providerId, it.name, it.backgroundColors, null)
    }

  }

  /**
   * Never returns null from the shown paths. If either the provider or the environment is missing,
   * it gives an UnknownDevEnvironmentViewModel instead. The provider is looked up first, from the
   * id's providerId part. The language state is passed as its current value, not as a flow.
   */
  override suspend fun environmentView(
    devEnvironmentId: DevEnvironmentId,
    coroutineScope: CoroutineScope
  ): DevEnvironmentViewModel? {
    val providerFacade = devEnvironmentManager.findProvider(devEnvironmentId.providerId)
    if(providerFacade == null) {
      return UnknownDevEnvironmentViewModel(devEnvironmentId, i18nManager.state.value)
    }

    val devEnvironment = devEnvironmentManager.findEnvironment(devEnvironmentId)
    if(devEnvironment == null) {
      return UnknownDevEnvironmentViewModel(devEnvironmentId, i18nManager.state.value)
    }

    return withContext(Dispatchers.IO) {
      DevEnvironmentViewModelImpl(
        providerFacade,
        devEnvironment,
        logArchiveCollector,
        this@ProviderViewManagerImpl,
        coroutineScope,
        i18nManager.state.value
      )
    }
  }

  override fun providerSelector(scope: CoroutineScope): ProviderSelectorViewModel {
    return ProviderSelectorViewModel(devEnvironmentManager, pluginManager, i18nManager.state, scope)
  }

  override fun settingsGatedBandwidthModel(transportStats: StateFlow<TransportStatistics?>): Flow<RemoteEnvironmentBandwidthUsageViewState?> {
    // Stats pass through only when internal settings enable bandwidth usage display
    val settingsGatedTransportStats: StateFlow<TransportStatistics?> =
      combineStates(transportStats, settingsManager.settings) { stats, settings ->
        if (settings.internal.let { it.enabled && it.showBandwidthUsage }) stats else null
      }

    // Samples the stats once per second and derives speeds from the difference to the previous sample
    return flow {
      // The baseline totals and timestamp come from the first sample. An empty TransportStatistics
      // is used when gating yields null.
      var lastStats: TransportStatistics = settingsGatedTransportStats.value ?: TransportStatistics()
      var upSpeed = 0.0
      var dowSpeed = 0.0
      var lastTs = clock.now()

      while (true) {
        val curStat = settingsGatedTransportStats.value
        var curTs = clock.now()

        if (curStat == null) {
          upSpeed = 0.0
          dowSpeed = 0.0
          emit(null)
          // Suspends until stats are available again and takes them as the new baseline. The
          // timestamp is also refreshed, so the next speed covers only the time since resuming.
          // For example, without the reset, bytes counted while gated off would show up in one
          // large first reading.
          lastStats = settingsGatedTransportStats.firstNotNull()
          curTs = clock.now()
          // delay with a Long argument waits in milliseconds, so this is a 1 ms pause before the
          // regular one-second wait below.
          delay(1)
        } else {
          // Speed is the byte difference divided by the elapsed seconds. For example, bytesSent
          // going from 1000 to 3000 over 1.0 s gives upSpeed = 2000.0.
          val timeDelta = (curTs - lastTs).toDouble(DurationUnit.SECONDS)
          upSpeed = (curStat.bytesSent - lastStats.bytesSent) / timeDelta
          dowSpeed = (curStat.bytesReceived - lastStats.bytesReceived) / timeDelta
          lastStats = curStat

          emit(
            RemoteEnvironmentBandwidthUsageViewState(
              downSpeedBytes = dowSpeed,
              upSpeedBytes = upSpeed,
              downBytesTotal = curStat.bytesReceived,
              upBytesTotal = curStat.bytesSent,
            )
          )
        }

        // Shared by both branches, so the next delta is measured from this iteration's time.
        lastTs = curTs
        // This timestamp difference, not an assumed one second, divides the byte counts, so a late
        // wake-up does not inflate the speeds.
        delay(1.seconds)
      }
    }.distinctUntilChanged()
  }

  /**
   * Each read of this property builds a new combined state rather than reusing one. When the
   * provider list changes, flatMapState moves to the flows of the new list.
   */
  override val environments: StateFlow<List<DevEnvironment>>
    get() = devEnvironmentManager.providers.flatMapState { providersList ->
      if (providersList.isEmpty()) {
        // With no providers there are no per-provider states to combine, so a constant empty list
        // is used.
        MutableStateFlow(emptyList())
      }
      else {
        // A provider whose environments are null counts as empty. The flattened result keeps the
        // providers' order, then each provider's own order.
        providersList.map { providerFacade ->
          providerFacade.environments.mapState(List<DevEnvironment>?::orEmpty)
        }.combineStates { lists -> lists.flatten() }
      }
    }

  /**
   * The same scope serves as both the coroutine scope and the UI scope of the view model. The page
   * starts collapsed.
   */
  override suspend fun loadProvider(providerId: DevEnvironmentProviderId, scope: CoroutineScope, isWide: Boolean): @Composable () -> Unit {
    // An unknown provider leaves the screen, as MainScreenBodyContent does for missing models. The page is
    // read again each time the provider's plugin asks for it to be shown (GatewayShowProvider), e.g. once signed in.
    val refresh = GlobalContext.get().get<UIGlobalState>().events.filterIsInstance<UIEvent.GatewayShowProvider>()
      .filter { it.providerId == providerId.id }.map { it.expandNewEnvForm }.shareIn(scope, SharingStarted.Eagerly)
    // The refresh flow is shared eagerly, so matching events are captured from this point on, even
    // before the model collects them. The provider page is requested once, right after the model
    // is built.
    val model = providerView(providerId.id, scope, refresh, false, scope)?.also { it.refreshProviderPage(scope) }
    val selector = providerSelector(scope)
    // The lambda captures model and selector, so recomposition reuses them instead of reloading.
    // remember keeps the self-update view model across recompositions.
    return {
      if (model == null) LocalNavigator.current.back()
      else GatewayProviderView(model, isWide, remember { GlobalContext.get().get<ToolboxAppViewManager>().selfUpdateViewModel() }, selector)
    }
  }

  /**
   * Ignores scope. The page view is built straight from the screen's pageModel on each
   * composition.
   */
  override suspend fun loadUiPage(screen: Screen.GatewayUiPage, scope: CoroutineScope): @Composable () -> Unit = {
    GatewayUiPageView(screen.pageModel)
  }
}
