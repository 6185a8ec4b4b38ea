/*
 * Suspend callback that asks the wrapped environment to disconnect, passing true and recording the
 * user as the disconnection cause.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.CoroutineScope

private class DisconnectActionLambda(private val wrapper: JavaPluginApiEnvironmentWrapper) : suspend (CoroutineScope) -> Unit {

  override suspend operator fun invoke(scope: CoroutineScope) {
    wrapper.disconnect(true, FusEnums.RemoteDevDisconnectionCause.USER)
  }
}
