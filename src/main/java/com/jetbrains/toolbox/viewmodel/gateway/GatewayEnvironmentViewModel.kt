package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The managers of the UI that the page of one remote environment uses. */
class BaseAppData(val providerViewManager: ProviderViewManager, val projectViewManager: ProjectViewManager)

/** Turns a connection's transfer statistics into the usage an environment's page shows. */
typealias QuotaViewBinder = (StateFlow<TransportStatistics?>) -> Flow<RemoteEnvironmentBandwidthUsageViewState?>

/** The page of one remote environment: its state and actions, and its tools, projects and settings. */
class GatewayEnvironmentViewModel(
  baseAppData: BaseAppData,
  quotaViewBinder: QuotaViewBinder,
  environmentViewManager: EnvironmentViewManager,
  val devEnvironmentId: DevEnvironmentId,
  coroutineScope: CoroutineScope,
) {
  private val environmentState = MutableStateFlow<DevEnvironmentViewModel?>(null)

  /** Null until the provider view manager has made it. */
  val environment: StateFlow<DevEnvironmentViewModel?> = environmentState
  val toolsList = environmentViewManager.toolsListViewModel
  val projectList = baseAppData.projectViewManager.remoteProjectList(devEnvironmentId)
  val settings = environmentViewManager.getSettingsViewModel(coroutineScope)
  val selfUpdate = environmentViewManager.getSelfUpdateViewModel(coroutineScope)

  /** The connection's transfer speeds and totals; null while the setting that shows them is off. */
  val usage: Flow<RemoteEnvironmentBandwidthUsageViewState?> = baseAppData.providerViewManager.environments
    .map { list -> list.firstOrNull { it.id == devEnvironmentId } }
    .distinctUntilChanged()
    .flatMapLatest { it?.let { environment -> quotaViewBinder(environment.transportStats) } ?: flowOf(null) }

  init {
    coroutineScope.launch {
      environmentState.value = baseAppData.providerViewManager.environmentView(devEnvironmentId, coroutineScope)
    }
  }
}
