/*
 * Reacts to each remote state of an environment. On Active it connects, and on the stopping,
 * stopped or scheduled-for-deletion custom states it disconnects.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.remoteDev.states.CustomRemoteEnvironmentStateV2
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState

class EnvironmentStateHandler(private val environment: SpaceportEnvironment) : suspend (RemoteEnvironmentState) -> Unit {
    override suspend fun invoke(state: RemoteEnvironmentState) {
        when (state) {
            // A null stored status counts as off, so only an explicit true triggers the connect.
            StandardRemoteEnvironmentState.Active -> if (environment.settingsStore.autoConnectStatus(environment.devEnv.id) == true) {
                environment.connect()
            }

            is CustomRemoteEnvironmentStateV2 -> when (state) {
                // These are matched by equality against the environment's own custom state
                // objects.
                environment.delayedDeletionState,
                environment.stoppedState,
                environment.stoppingState,
                    -> environment.disconnect()
                else -> {}
            }
            else -> {}
        }
    }
}
