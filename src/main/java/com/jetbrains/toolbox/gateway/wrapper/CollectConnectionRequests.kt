/*
 * Turns each connection request into a connect or a plugin-caused disconnect.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.collectLatest

/** Manages connection requests for the current environment. */
context(JavaPluginApiEnvironmentWrapper)
internal suspend fun collectConnectionRequests() {
  // collectLatest cancels an unfinished call when a newer request arrives; with no flow, the
  // function returns at once.
  remoteEnvironment.connectionRequest?.collectLatest { shouldBeConnected ->
    if (shouldBeConnected) connect()
    else disconnect(false, FusEnums.RemoteDevDisconnectionCause.PLUGIN)
  }
}
