package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.job
import org.tinylog.kotlin.Logger

/**
 * Watches a successful connection: once the scope of its interfaces ends (the agent connection is
 * gone), the interfaces are cleared at once, unless a newer connection replaced them already.
 */
context(JavaPluginApiEnvironmentWrapper)
internal suspend fun watchConnectionResult(result: ConnectionResult.Success) {
  result.rawInterfaces.connectionScope.coroutineContext.job.join()
  if (rawInterfacesState.compareAndSet(result.rawInterfaces, null)) {
    Logger.info { "Connection to environment $id ended" }
  }
}
