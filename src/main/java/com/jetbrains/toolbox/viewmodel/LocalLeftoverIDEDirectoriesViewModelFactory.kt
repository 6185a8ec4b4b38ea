/*
 * Builds a LocalLeftoverIDEDirectoriesViewModel for a Koin scope by resolving its four
 * dependencies from that scope; the parameters holder is never read.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class LocalLeftoverIDEDirectoriesViewModelFactory : (Scope, ParametersHolder) -> LocalLeftoverIDEDirectoriesViewModel {
  override fun invoke(scope: Scope, parametersHolder: ParametersHolder): LocalLeftoverIDEDirectoriesViewModel {
    // Arguments go in the order disk usage, OS integration, statistics, coroutine scope; each get
    // throws if the scope has no definition for that type.
    return LocalLeftoverIDEDirectoriesViewModel(
      scope.get<DiskUsageManager>(),
      scope.get<OSIntegrationManager>(),
      scope.get<StatisticsManager>(),
      scope.get<CoroutineScope>()
    )
  }
}
